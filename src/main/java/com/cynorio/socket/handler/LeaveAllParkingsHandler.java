/*
 * Reacts to the single-byte result of leaving all parking queues. On 1 it removes this driver's
 * queue entries from the local database, on 2 it shows an unexpected-error toast, and any other
 * code is ignored.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.DriverParking;
import com.cynorio.utils.Utils;

public class LeaveAllParkingsHandler extends AbstractPacketHandler<Byte> {

    private static final byte RESULT_OK = 1;
    private static final byte RESULT_ERROR = 2;

	public LeaveAllParkingsHandler(App app) {
        super(app, Byte.class);
	}

    @Override
	public void handle(Byte resultCode) {
	    switch(resultCode) {
            case RESULT_OK:
                deleteAllDrivers();
                break;
            case RESULT_ERROR:
                Utils.makeToast(app, getString(R.string.unexpected_error));
                break;
        }
	}

    private void deleteAllDrivers() {
        final String login = app.getPreferences().getLogin();
        // The stored login is used as the numeric driver id, so a non-numeric login throws
        // NumberFormatException here.
        final int driverId = Integer.parseInt(login);
        DriverParking.deleteDriver(driverId);
    }
}
