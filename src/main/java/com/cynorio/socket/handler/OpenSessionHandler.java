/*
 * Applies the server's answer to a session-open request. The car type is stored first whatever the
 * result, as -1 when the type id has no local match. A result of 1 marks the session open and at
 * once reports the last known location, if there is one. Any other result marks the session closed
 * and toasts the server's error text, or a generic error when that text is empty.
 */
package com.cynorio.socket.handler;

import android.location.Location;
import android.text.TextUtils;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.CarType;
import com.cynorio.socket.data.OpenSessionData;
import com.cynorio.socket.packet.DriverLocationPacket;
import com.cynorio.utils.Utils;

public class OpenSessionHandler extends AbstractPacketHandler<OpenSessionData> {

	private static final int RESULT_OK = 1;

	@SuppressWarnings("unused")
	private static final String TAG = OpenSessionHandler.class.getSimpleName();

	public OpenSessionHandler(App app) {
        super(app, OpenSessionData.class);
	}

    @Override
	public void handle(OpenSessionData data) {
        final CarType carType = CarType.getById(data.autoType);
        // -1 is stored when no local car type matches the id in the packet.
        final long carTypeId = carType != null ? carType.getId() : -1;
        app.getPreferences().setCarType(carTypeId);

        if (data.result == RESULT_OK) {
            app.getPreferences().setSessionOpened(true);

            final Location location = app.getLocationManager().getLastLocation();
            if (location != null) {
                app.getClient().send(new DriverLocationPacket(app, location));
            }
        } else {
            if (!TextUtils.isEmpty(data.error)) {
                app.getPreferences().setSessionOpened(false);
                Utils.makeToast(app, data.error);
            } else {
                app.getPreferences().setSessionOpened(false);
                Utils.makeToast(app, getString(R.string.unexpected_error));
            }
        }
	}
}
