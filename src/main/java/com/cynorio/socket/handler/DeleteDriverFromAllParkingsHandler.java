/*
 * Removes one driver from every parking queue and notifies parking observers once.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.DriverParking;

/**
 * A driver (the body, a call sign) left every parking queue.
 */
public class DeleteDriverFromAllParkingsHandler extends AbstractPacketHandler<Integer> {

    public DeleteDriverFromAllParkingsHandler(App app) {
        super(app, Integer.class);
    }

    @Override
    public void handle(Integer driverId) {
        // A missing body means the driver using the app, whose login is parsed as the integer call
        // sign.
        if (driverId == null) {
            driverId = Integer.parseInt(app.getPreferences().getLogin());
        }
        DriverParking.deleteDriver(driverId);
        DriverParking.notifyChanged();
    }
}
