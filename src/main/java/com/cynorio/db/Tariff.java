/*
 * Stores tariffs received as TariffData and picks the tariff that applies to a car type at a given
 * weekday and minute of the day. createTariff saves the tariff row first and then creates its
 * child rows (days, driver and car extras, zones, car types, distance and time prices), all
 * pointing at the saved row. The getQuery overloads join tariffs to their order types, car types
 * and days and add filters for order type and the personal flag; getTariff runs them and takes the
 * first row. The zones and price tables of a loaded tariff are fetched on first access and then
 * kept on the instance.
 */
package com.cynorio.db;

import android.os.Parcel;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.DistancePriceData;
import com.cynorio.socket.data.TariffData;
import com.cynorio.socket.data.TariffExtraData;
import com.cynorio.socket.data.TariffZoneData;
import com.cynorio.socket.data.TimePriceData;
import com.cynorio.utils.TimeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Table(name = "Tariffs")
public class Tariff extends Model {

    /**
     * Values of minPriceOperation; any other value makes both isMinPriceOperationAnd and
     * isMinPriceOperationOr return false.
     */
    public static final int MIN_PRICE_OPERATION_AND = 1;
    /**
     * Minutes in a day, added to the query time so that a previous day's tariff whose window runs
     * past midnight can match.
     */
    private static final int DAY = 1440;
    public static final float ONLY_TIME_DISTANCE_PRICE = 0.000111F;
    public static final int MIN_PRICE_OPERATION_OR = 2;

    /**
     * A tariff matches when it is for the car type and either its day is today with the time
     * inside StartTimeStamp..EndTimeStamp, or its day is yesterday with the time plus DAY inside
     * that window. Example: a day-3 tariff running from 1320 to 1560 matches on day 4 at time 60,
     * since 60 + 1440 = 1500 lies between 1320 and 1560. Arguments must follow the placeholder
     * order: car type, day, time, previous day, time plus DAY.
     */
    private static final String TARIFF_WHERE_CLAUSE = "TariffAutoTypes.AutoType = ? " +
            "AND (TariffDays.Day = ? AND (? BETWEEN Tariffs.StartTimeStamp AND Tariffs.EndTimeStamp) " +
            "OR TariffDays.Day = ? AND (? BETWEEN Tariffs.StartTimeStamp AND Tariffs.EndTimeStamp))";

    /**
     * Server id; saving a second row with the same TariffId replaces the first.
     */
    @Column(name = "TariffId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int tariffId;
    @Column(name = "PricePerKm")
    public float pricePerKm;
    @Column(name = "Name")
    public String name;
    @Column(name = "MinPrice")
    public double minPrice;
    @Column(name = "MinPriceIncludesKms")
    public float minPriceIncludesKms;
    @Column(name = "PricePerMinute")
    public float pricePerMinute;
    @Column(name = "MinPriceIncludesMinutes")
    public float minPriceIncludesMinutes;
    @Column(name = "IdleSpeed")
    public int idleSpeed;

    @Column(name = "Personal")
    public boolean personal;

    @Column(name = "MinPriceIncludesWaitMinutes")
    public float minPriceIncludesWaitMinutes;
    @Column(name = "PricePerWaitMinute")
    public float pricePerWaitMinute;

    @Column(name = "StartTimeStamp")
    public int startTimeStamp;
    @Column(name = "EndTimeStamp")
    public int endTimeStamp;

    @Column(name = "MinPriceOperation")
    public int minPriceOperation;

    /**
     * Held in seconds, because the constructor converts the received value with minutesToSeconds.
     */
    @Column(name = "IdleDelay")
    public int idleDelay;

    @Column(name = "Algorithm")
    public Algorithm algorithm;

    /**
     * Caches filled by the getters below on first use; they belong to this instance and are never
     * reloaded afterwards.
     */
    private List<TariffZone> tariffZones;
    private List<DistancePrice> distancePrices;
    private List<TimePrice> timePrices;

    public Tariff(TariffData tariff) {
        pricePerKm = (tariff.getPricePerKm());
        tariffId = (tariff.getTariffId());
        name = (tariff.getName());
        minPrice = (tariff.getMinPrice());
        minPriceIncludesKms = (tariff.getMinPriceIncludesKms());
        minPriceIncludesMinutes = (tariff.getMinPriceIncludesMinutes());
        idleSpeed = ((tariff.getIdleSpeed()));
        pricePerMinute = (tariff.getPricePerMinute());
        personal = (tariff.getPersonal());
        minPriceIncludesWaitMinutes = (tariff.getMinPriceIncludesWaitMinutes());
        pricePerWaitMinute = (tariff.getPricePerWaitMinute());
        startTimeStamp = (tariff.getStartTimeStamp());
        endTimeStamp = (tariff.getEndTimeStamp());
        minPriceOperation = (tariff.getMinPriceOperation());
        idleDelay = TimeUtils.minutesToSeconds(tariff.getIdleDelay());
        algorithm = tariff.getAlgorithm();
    }

    public Tariff() {
    }

    /**
     * Reads eight fields in a fixed order, which must match the order in which the parcel was
     * written; all other fields keep their defaults.
     */
    private Tariff(Parcel in) {
        this.pricePerKm = in.readFloat();
        this.tariffId = in.readInt();
        this.name = in.readString();
        this.minPrice = in.readDouble();
        this.minPriceIncludesKms = in.readFloat();
        this.pricePerMinute = in.readFloat();
        this.minPriceIncludesMinutes = in.readFloat();
        this.idleSpeed = in.readInt();
    }

    /**
     * The tariff is saved before the loops because each child row refers to it and needs its id.
     * Children are created in the order the received lists give them.
     */
    public static Tariff createTariff(TariffData tariff) {
        Tariff tariffEntity = new Tariff(tariff);
        tariffEntity.save();

        for (int day : tariff.getDays())
            TariffDay.createDay(tariffEntity, day);

        for (TariffExtraData tariffExtra : tariff.getDriverExtras())
            TariffDriverExtra.createTariffExtra(tariffEntity, tariffExtra);

        for (TariffExtraData tariffExtra : tariff.getCarExtras())
            TariffCarExtra.createTariffExtra(tariffEntity, tariffExtra);

        for (TariffZoneData zone : tariff.getZones())
            TariffZone.createTariffZone(tariffEntity, zone);

        for (int autoType : tariff.getAutoTypes())
            TariffAutoType.createTariffAutoType(tariffEntity, autoType);

        for (DistancePriceData distancePrice : tariff.getDistancePrices())
            DistancePrice.createDistancePrice(tariffEntity, distancePrice);

        for (TimePriceData timePrice : tariff.getTimePrices())
            TimePrice.createTimePrice(tariffEntity, timePrice);

        return tariffEntity;
    }

    public static void deleteAll() {
        new Delete()
                .from(Tariff.class)
                .execute();
    }

    public static void deleteById(int tariffId) {
        new Delete()
                .from(Tariff.class)
                .where("TariffId = ?", tariffId)
                .execute();
    }

    /**
     * The previous day wraps from 1 to 7, so days run from 1 to 7. Personal is passed as 1 or 0 to
     * match the integer-stored boolean.
     */
    public static From getQuery(long autoType, int day, int timestamp, boolean personal) {
        return getQuery(autoType, day, timestamp)
                .where(TARIFF_WHERE_CLAUSE + " AND Tariffs.Personal = ?",
                        autoType, day, timestamp, ((day - 1) > 0) ? (day - 1) : 7,
                        timestamp + DAY, personal ? 1 : 0);
    }

    /**
     * The inner joins drop tariffs that have no order type, car type or day rows. Grouping by
     * Tariffs.Id collapses the duplicates the joins create. Ordering by car type and then by
     * window length puts the narrowest matching window first, and that is the row executeSingle
     * returns.
     */
    public static From getQuery(long autoType, int day, int timestamp) {
        return new Select("Tariffs.*")
                .from(Tariff.class)
                .innerJoin(TariffOrderType.class)
                .on("Tariffs.Id = TariffsOrderTypes.Tariff")
                .innerJoin(TariffAutoType.class)
                .on("Tariffs.Id = TariffAutoTypes.Tariff")
                .innerJoin(TariffDay.class)
                .on("Tariffs.Id = TariffDays.Tariff")
                .orderBy("TariffAutoTypes.AutoType ASC, (Tariffs.EndTimeStamp - Tariffs.StartTimeStamp) ASC")
                .groupBy("Tariffs.Id")
                .where(TARIFF_WHERE_CLAUSE,
                        autoType, day, timestamp, ((day - 1) > 0) ? (day - 1) : 7, timestamp + DAY);
    }

    /**
     * Restates the whole clause with the order type and personal filters appended, keeping the
     * arguments in placeholder order.
     */
    public static From getQuery(long orderType, long autoType, int day, int timestamp, boolean personal) {
        return getQuery(autoType, day, timestamp)
                .where(TARIFF_WHERE_CLAUSE + " AND TariffsOrderTypes.OrderType = ? AND Tariffs.Personal = ?",
                        autoType, day, timestamp, ((day - 1) > 0) ? (day - 1) : 7,
                        timestamp + DAY, orderType, personal ? 1 : 0);
    }

    /**
     * Returns the first row of the ordered query, or null when nothing matches.
     */
    public static Tariff getTariff(long autoType, int day, int timestamp) {
        return getQuery(autoType, day, timestamp)
                .executeSingle();
    }

    public static Tariff getTariff(long orderType, long autoType, int day, int timestamp) {
        return getQuery(orderType, autoType, day, timestamp)
                .executeSingle();
    }

    /**
     * Same as the personal overload but without the personal filter, so personal and non-personal
     * tariffs both qualify.
     */
    public static From getQuery(long orderType, long autoType, int day, int timestamp) {
        return getQuery(autoType, day, timestamp)
                .where(TARIFF_WHERE_CLAUSE + " AND TariffsOrderTypes.OrderType = ?",
                        autoType, day, timestamp, ((day - 1) > 0) ? (day - 1) : 7,
                        timestamp + DAY, orderType);
    }

    public static From getAll() {
        return new Select()
                .from(Tariff.class);
    }

    /**
     * Matches the server TariffId, whereas getQuery(long) below matches the local row id.
     */
    public static Tariff getTariff(int tariffId) {
        return new Select()
                .from(Tariff.class)
                .where("TariffId = ?", tariffId)
                .executeSingle();
    }

    public static From getQuery(long tariffId) {
        return new Select()
                .from(Tariff.class)
                .where("Id = ?", tariffId);
    }

    /**
     * Equality and hashCode rest only on tariffId, so two instances with the same server id
     * compare equal whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tariff tariff = (Tariff) o;

        return tariffId == tariff.tariffId;
    }

    @Override
    public int hashCode() {
        return tariffId;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the first zone, in getTariffZones order, whose shape contains the point, or null
     * when none does.
     */
    public TariffZone getTariffZone(double lat, double lng) {
        Iterator<TariffZone> iterator = getTariffZones().iterator();
        while (iterator.hasNext()) {
            TariffZone tariffZone = iterator.next();
            if (tariffZone.zone.contains(lat, lng))
                return tariffZone;
        }

        return null;
    }

    /**
     * Queried by the local row id, so the tariff must come from the database or have been saved
     * before this is called.
     */
    public List<TariffZone> getTariffZones() {
        if (tariffZones == null) {
            tariffZones = TariffZone.getTariffZones(getId());
        }
        return tariffZones;
    }

    public List<DistancePrice> getDistancePrices() {
        if (distancePrices == null) {
            distancePrices = DistancePrice.getDistancePrice(getId());
        }
        return distancePrices;
    }

    public List<TimePrice> getTimePrices() {
        if (timePrices == null) {
            timePrices = TimePrice.getTimePrice(getId());
        }
        return timePrices;
    }

    public boolean isMinPriceOperationOr() {
        return minPriceOperation == MIN_PRICE_OPERATION_OR;
    }

    public boolean isMinPriceOperationAnd() {
        return minPriceOperation == MIN_PRICE_OPERATION_AND;
    }

    /**
     * Each constant carries its own numeric id rather than relying on its ordinal; the static
     * block fills lookup from values() once the constants exist.
     */
    public enum Algorithm {
        TIME_AND_DISTANCE(2), TIME_OR_DISTANCE(1), DISTANCE_OR_MANUAL_TIME(3);

        private static final Map<Integer, Algorithm> lookup
                = new HashMap<Integer, Algorithm>();

        static {
            for (Algorithm algo : Algorithm.values())
                lookup.put(algo.id, algo);
        }

        private final int id;

        private Algorithm(int id) {
            this.id = id;
        }

        /**
         * Returns null for an id that no constant carries.
         */
        public static Algorithm get(int id) {
            return lookup.get(id);
        }
    }

    /**
     * Fixed negative tariff ids; none of the queries in this class refer to them.
     */
    public static final int UPUP_TARIFF_ID = -100;
    public static final int RBT_TARIFF_ID = -200;
    public static final int EXCHANGE_TARIFF_ID = -300;
    public static final int MULTI_TAXI_TARIFF_ID = -400;
}
