/*
 * Persists parkings received as ParkingData and keeps, for each one, an ordered queue of drivers
 * stored as DriverParking link rows whose Position column sets the order. Static queries look
 * parkings up by server id, by local row id or by driver, while the instance methods read and edit
 * the queue of one saved parking, so getId() must already be set. addDriver opens a slot by
 * shifting later positions before it inserts the new link. The nested Info class turns a queue
 * list into a display summary for the logged-in driver: a comma-separated, HTML-styled string of
 * driver ids, the queue length and that driver's 1-based place.
 */
package com.cynorio.db;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.cynorio.App;
import com.cynorio.socket.data.ParkingData;

import java.util.List;

@Table(name = "Parkings")
public class Parking extends Model {

    /**
     * ParkingId is the server id; saving a second row with the same id replaces the first rather
     * than failing.
     */
    @Column(name = "ParkingId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int parkingId;
    @Column(name = "Name")
    public String name;

    public Parking() {
    }

    public Parking(ParkingData parking) {
        this.parkingId = parking.parkingId;
        this.name = parking.name;
    }

    /**
     * Looks up by the server ParkingId and returns null when no row matches.
     */
    public static Parking getByParkingId(int id) {
        return new Select()
                .from(Parking.class)
                .where("ParkingId = ?", id)
                .executeSingle();
    }

    /**
     * Joins through DriversParkings to Drivers and filters on the driver's DriverId column,
     * yielding every parking where that driver is queued.
     */
    public static List<Parking> getParkings(int driverId) {
        return new Select()
                .from(Parking.class)
                .innerJoin(DriverParking.class)
                .on("DriversParkings.Parking = Parkings.id")
                .innerJoin(Driver.class)
                .on("DriversParkings.Driver = Drivers.Id")
                .where("DriverId = ?", driverId)
                .execute();
    }

    public static List<Parking> getAll() {
        return new Select()
                .from(Parking.class)
                .execute();
    }

    /**
     * Matches the local row id, not ParkingId.
     */
    public static Parking getById(long id) {
        return new Select()
                .from(Parking.class)
                .where("id = ?", id)
                .executeSingle();
    }

    public static void deleteAll() {
        new Delete()
                .from(Parking.class)
                .execute();
    }

    /**
     * Returns the query without running it so callers can extend or execute it; selecting
     * Parkings.* keeps the joined columns out of the mapped result.
     */
    public static From getDriverParkingsQuery(String driverId) {
        return new Select("Parkings.*")
                .from(Parking.class)
                .innerJoin(DriverParking.class)
                .on("DriversParkings.Parking = Parkings.Id")
                .innerJoin(Driver.class)
                .on("Drivers.Id = DriversParkings.Driver")
                .where("Drivers.DriverId = ?", driverId);
    }

    /**
     * The queue of this parking, front first, because positions are sorted ascending.
     */
    public List<DriverParking> drivers() {
        return new Select()
                .from(DriverParking.class)
                .where("Parking = ?", getId())
                .orderBy("Position ASC")
                .execute();
    }

    /**
     * Finds this parking's link row for one driver by DriverId; returns null when that driver
     * isn't queued here.
     */
    public DriverParking getDriver(int driverId) {
        return new Select("DriversParkings.*")
                .from(DriverParking.class)
                .innerJoin(Driver.class)
                .on("DriversParkings.Driver = Drivers.Id")
                .where("Parking = ? and DriverId = ?", getId(), driverId)
                .executeSingle();
    }

    /**
     * Two parkings are equal only when Model's own equality, the server id and the name all agree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Parking parking = (Parking) o;

        return parkingId == parking.parkingId &&
                !(name != null ? !name.equals(parking.name) : parking.name != null);
    }

    /**
     * Appends to the back of the queue: with positions 0, 1 and 2 taken, getLastPosition yields 3
     * and no existing row is shifted.
     */
    public int addDriver(int driverId) {
        return addDriver(driverId, getLastPosition());
    }

    /**
     * The shift must run before the new row is saved, otherwise the new link would be moved on by
     * one as well. Example: with positions 0, 1 and 2 and position 1 given, the rows at 1 and 2
     * become 2 and 3, then the new link is saved at 1 and 1 is returned.
     */
    public int addDriver(int driverId, int position) {
        new Update(DriverParking.class)
                .set("Position = Position + 1")
                .where("Parking = ? and Position >= ?", getId(), position)
                .execute();

        DriverParking driverParking = new DriverParking();
        driverParking.position = position;
        driverParking.parking = this;
        driverParking.driver = Driver.getOrCreate(driverId);
        driverParking.save(false);

        return position;
    }

    /**
     * Reads the highest Position for this parking and returns it plus one, or 0 for an empty
     * queue, so positions start at 0.
     */
    private int getLastPosition() {
        DriverParking driverParking = new Select()
                .from(DriverParking.class)
                .orderBy("Position DESC")
                .where("Parking = ?", getId())
                .executeSingle();

        if (driverParking != null)
            return driverParking.position + 1;
        else
            return 0;
    }

    /**
     * Uses only parkingId and name, so objects that are equal under equals also share a hash code.
     */
    @Override
    public int hashCode() {
        int result = parkingId;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    /**
     * Summary of one queue as seen by the logged-in driver; setDriverParkings recomputes all the
     * derived fields together.
     */
    public static class Info {

        private int count;
        private String driversString = "";
        private int position;
        private boolean parked;
        private List<DriverParking> driverParkings;

        /**
         * Driver id of the logged-in user; it stays 0 when the no-argument constructor is used.
         */
        private int driverId;

        public Info() {
        }

        /**
         * Reads the login from the app preferences and parses it as an int, so a non-numeric login
         * throws NumberFormatException.
         */
        public Info(Context context) {
            App app = (App) context.getApplicationContext();
            this.driverId = Integer.parseInt(app.getPreferences().getLogin());
        }

        public Info(Context context, List<DriverParking> driverParkings) {
            this(context);
            setDriverParkings(driverParkings);
        }

        /**
         * A null link or driver gives an empty entry. The own id is underlined first and the
         * result is then greyed when the driver is inactive, so an inactive own driver 7 becomes
         * <font color='#B4B4B4'><u>7</u></font>.
         */
        private String getDriverStr(DriverParking driverParking) {
            String driverStr = "";

            if (driverParking != null && driverParking.driver != null) {
                driverStr = String.valueOf(driverParking.driver.driverId);

                if (isParked(driverParking)) {
                    driverStr = "<u>" + driverStr + "</u>";
                }

                if (!driverParking.driver.active) {
                    driverStr = "<font color='#B4B4B4'>" + driverStr + "</font>";
                }
            }

            return driverStr;
        }

        private boolean isParked(DriverParking driverParking) {
            return driverParking != null && driverParking.driver != null && driverParking.driver.driverId == driverId;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<DriverParking> getDriverParkings() {
            return driverParkings;
        }

        /**
         * Keeps the list reference, then rebuilds the string, count and position. Example: drivers
         * 12, 7 and 30 with logged-in driver 7 give "12, <u>7</u>, 30", count 3, position 2 and
         * parked true; a null or empty list gives "", 0, 0 and false. Position is 1-based, and if
         * the driver appears twice the last match wins.
         */
        public void setDriverParkings(List<DriverParking> driverParkings) {
            this.driverParkings = driverParkings;

            int newPosition = 0;
            int newCount = 0;
            boolean parked = false;
            if (driverParkings != null && driverParkings.size() > 0) {
                newCount = driverParkings.size();

                DriverParking driverParking = driverParkings.get(0);

                String separator = ", ";

                StringBuilder builder = new StringBuilder();

                //add first driverId
                builder.append(getDriverStr(driverParking));

                // The first element is handled before the loop so that separators go only between
                // entries.
                if (isParked(driverParking)) {
                    newPosition = 1;
                    parked = true;
                }

                for (int i = 1; i < driverParkings.size(); i++) {
                    driverParking = driverParkings.get(i);

                    builder.append(separator);
                    builder.append(getDriverStr(driverParking));

                    if (isParked(driverParking)) {
                        newPosition = i + 1;
                        parked = true;
                    }
                }

                setDriversString(builder.toString());
            } else {
                setDriversString("");
            }

            setParked(parked);
            setPosition(newPosition);
            setCount(newCount);
        }

        public String getDriversString() {
            return driversString;
        }

        public void setDriversString(String driversString) {
            this.driversString = driversString;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public boolean isParked() {
            return parked;
        }

        public void setParked(boolean parked) {
            this.parked = parked;
        }
    }

}
