/*
 * Drivers keyed by the server DriverId with an active flag, plus queries over their DriverParking
 * rows. getOrCreate inserts unknown drivers and updateStatus builds on it. Both save with
 * save(false), and notifyChanged is a separate call that signals Driver observers.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Drivers")
public class Driver extends Model {

    /**
     * Saving an existing DriverId replaces the stored row instead of failing.
     */
    @Column(name = "DriverId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int      driverId;
    @Column(name = "Active")
    public boolean  active;

    public static void deleteAll() {
        new Delete().from(Driver.class).execute();
    }

    /**
     * True when the driver has at least one parking row. The join maps the parking's Driver row id
     * to the server DriverId being matched.
     */
    public static boolean isParked(int id) {
        List<DriverParking> parkings = new Select().from(DriverParking.class)
                .innerJoin(Driver.class)
                    .on("DriversParkings.Driver = Drivers.Id")
                .where("DriverId = ?", id).execute();
        return parkings != null && parkings.size() > 0;
    }

    /**
     * Same join and filter as isParked, returned unexecuted so callers can order or count it.
     */
    public static From getParkingsQuery(int driverId) {
        return new Select().from(DriverParking.class)
                .innerJoin(Driver.class)
                .on("DriversParkings.Driver = Drivers.Id")
                .where("DriverId = ?", driverId);
    }

    /**
     * An unknown driverId is first inserted as active, then given the requested flag.
     */
    public static void updateStatus(int driverId, boolean active) {
        Driver driver = getOrCreate(driverId);
        driver.active = active;
        driver.save(false);
    }

    /**
     * A missing driver is saved with active true, so later lookups by the same id find this row.
     */
    public static Driver getOrCreate(int driverId) {
        Driver driver = new Select().from(Driver.class)
                .where("DriverId = ?", driverId).executeSingle();
        if (driver == null){
            driver = new Driver();
            driver.driverId = driverId;
            driver.active = true;
            driver.save(false);
        }
        return driver;
    }

    public static void notifyChanged() {
        Model.notifyChanged(Driver.class);
    }
}
