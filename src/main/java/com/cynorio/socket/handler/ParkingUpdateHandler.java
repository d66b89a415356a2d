/*
 * Applies one queue change for a parking. A non-negative driver id adds that driver, at the given
 * position when it is non-negative and without a position otherwise. A negative id removes the
 * driver whose id is its absolute value. The change runs in one database transaction. This
 * driver's own position is read before and after it, so that reaching the front triggers a sound
 * and a toast. A separate parking-moving sound plays on every update while that preference is on.
 */
package com.cynorio.socket.handler;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Parking;
import com.cynorio.notification.SoundManager;
import com.cynorio.socket.data.ParkingUpdateData;
import com.cynorio.utils.Utils;

public class ParkingUpdateHandler extends AbstractPacketHandler<ParkingUpdateData> {

	private static final String TAG = ParkingUpdateHandler.class.getSimpleName();

	public ParkingUpdateHandler(App app) {
        super(app, ParkingUpdateData.class);
	}

    @Override
	public void handle(ParkingUpdateData data) {
        updateQueues(data);
	}

	private void updateQueues(ParkingUpdateData parkingUpdateData) {
        final Parking parking = Parking.getByParkingId(parkingUpdateData.parkingId);
        if (parking == null) {
            return;
        }
		final int driverId = Integer.parseInt(app.getPreferences().getLogin());
        // Positions are read for this driver only, never for the driver named in the packet.
        final int beforePosition = DriverParking.getDriverPosition(driverId, parking.getId());
		ActiveAndroid.beginTransaction();
		try {
            if (parkingUpdateData.driverId >= 0) { // add driver
                addDriver(parkingUpdateData, parking);
                DriverParking.notifyChanged();
            } else {
                parkingUpdateData.driverId = Math.abs(parkingUpdateData.driverId);
                deleteDriver(parkingUpdateData, parking);
            }
			ActiveAndroid.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			ActiveAndroid.endTransaction();
		}
        final int afterPosition = DriverParking.getDriverPosition(driverId, parking.getId());
        // A before value of -1 is excluded, so going from -1 to 0 gives no alert, while going from
        // 2 to 0 does; staying at 0 gives none either.
        if (beforePosition > -1 && afterPosition == 0 && beforePosition != afterPosition) {
            new SoundManager(app).playFirstOnParking();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.makeToast(app, String.format(getString(R.string.first_on_parking), parking.name));
                }
            });
        }
        if (app.getPreferences().isNotifyParkingMoving()) {
            new SoundManager(app).playParkingMovingSound();
        }
	}

    private void addDriver(ParkingUpdateData parkingUpdateData, Parking parking) {
        if (parkingUpdateData.position >= 0) {
            parking.addDriver(parkingUpdateData.driverId, parkingUpdateData.position);
        } else {
            parking.addDriver(parkingUpdateData.driverId);
        }
    }

    private static void deleteDriver(ParkingUpdateData parkingUpdateData, Parking parking) {
        final DriverParking driverParking = parking.getDriver(parkingUpdateData.driverId);
        DriverParking.deleteDriver(driverParking);
    }
}
