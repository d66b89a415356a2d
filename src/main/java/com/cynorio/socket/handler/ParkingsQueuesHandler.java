/*
 * Replaces every locally stored parking queue with the full snapshot from the server. All
 * driver-parking rows and all drivers are deleted first. Each parking known locally then receives
 * its queue in listed order, in one transaction per parking, and parkings with unknown ids are
 * skipped. Listeners are notified once, after the whole list is written.
 */
package com.cynorio.socket.handler;

import com.activeandroid.ActiveAndroid;
import com.cynorio.App;
import com.cynorio.db.Driver;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Parking;
import com.cynorio.socket.data.ParkingQueueData;
import com.cynorio.socket.data.template.ParkingQueueTemplate;

import java.util.List;

import org.msgpack.template.Templates;

public class ParkingsQueuesHandler extends AbstractPacketHandler<List<ParkingQueueData>> {

	@SuppressWarnings("unused")
	private static final String TAG = ParkingsQueuesHandler.class.getSimpleName();

    public ParkingsQueuesHandler(App app) {
        super(app, Templates.tList(new ParkingQueueTemplate()));
    }

    @Override
	public void handle(List<ParkingQueueData> data) {
        saveQueues(data);
	}

    private static void saveQueues(List<ParkingQueueData> parkingQueueDatas) {
        DriverParking.deleteAll();
        Driver.deleteAll();
        for (ParkingQueueData parkingQueueData : parkingQueueDatas) {
            Parking parking = Parking.getByParkingId(parkingQueueData.parkingId);
            if (parking == null) {
                continue;
            }
            ActiveAndroid.beginTransaction();
            try {
                for (int driverId : parkingQueueData.queue) {
                    parking.addDriver(driverId);
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        // all data is saved
        DriverParking.notifyChanged();
    }
}
