/*
 * Queue of drivers at parkings: each row links a Driver and a Parking with a position and is
 * deleted by cascade if either is deleted. Removal through deleteDriver first shifts later drivers
 * in the same parking down by one, keeping positions without gaps. getDriverPosition reads a
 * driver's place, or -1 when absent.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

@Table(name = "DriversParkings")
public class DriverParking extends Model {


    @Column(name = "Driver", onDelete = Column.ForeignKeyAction.CASCADE)
    public Driver   driver;
    @Column(name = "Parking", onDelete = Column.ForeignKeyAction.CASCADE)
    public Parking  parking;
    @Column(name = "Position")
    public int      position;

    public static void deleteAll() {
        new Delete().from(DriverParking.class).execute();
    }

    /**
     * Groups by Driver, giving one row per driver present in the table.
     */
    public static From getParksCountQuery() {
        return new Select().from(DriverParking.class).groupBy("Driver");
    }

    /**
     * Removes the driver from every parking it is in, closing the gap in each one.
     */
    public static void deleteDriver(int driverId) {
        List<DriverParking> dps = new Select("DriversParkings.*")
                                        .from(DriverParking.class)
                                        .innerJoin(Driver.class)
                                            .on("DriversParkings.Driver = Drivers.Id")
                                            .where("DriverId = ?", driverId).execute();
        for (DriverParking dp : dps) {
            deleteDriver(dp);
        }
    }

    /**
     * Runs the shift before deleting: with positions 1, 2, 3, removing 2 turns 3 into 2.
     * dp.parking must be non-null.
     */
    public static void deleteDriver(DriverParking dp) {
        if (dp != null) {
            new Update(DriverParking.class)
                    .set("Position = Position - 1")
                    .where("Parking = ? and Position > ?", dp.parking.getId(), dp.position).execute();
            dp.delete();
        }
    }

    /**
     * driverId is the server id and parkId the Parking row id; returns -1 if the driver is not in
     * that parking.
     */
    public static int getDriverPosition(int driverId, long parkId) {
        DriverParking dp = new Select().from(DriverParking.class)
                .innerJoin(Driver.class)
                    .on("DriversParkings.Driver = Drivers.Id")
                .where("DriverId = ? and DriversParkings.Parking = ?",
                                driverId, parkId).executeSingle();
        return dp != null ? dp.position : -1;
    }

    public static void notifyChanged() {
        Model.notifyChanged(DriverParking.class);
    }

    /**
     * Requires super.equals plus equal position, driver and parking. driver and parking must be
     * non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DriverParking that = (DriverParking) o;

        if (position != that.position) return false;
        if (!driver.equals(that.driver)) return false;
        return parking.equals(that.parking);
    }

    /**
     * Uses driver, parking and position, the fields equals compares; both references must be
     * non-null.
     */
    @Override
    public int hashCode() {
        int result = driver.hashCode();
        result = 31 * result + parking.hashCode();
        result = 31 * result + position;
        return result;
    }
}
