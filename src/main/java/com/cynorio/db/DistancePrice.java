/*
 * One distance band of a Tariff: a per-km price and a fixed price for the range fromKm to toKm,
 * deleted by cascade with its tariff. createDistancePrice copies socket data and saves at once.
 * getDistancePrice returns a tariff's bands sorted by fromKm ascending, so callers can walk them
 * in range order.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.DistancePriceData;

import java.util.List;

@Table(name = "DistancePrices")
public class DistancePrice extends Model {

    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff   tariff;
    @Column(name = "pricePerKm")
    public float    pricePerKm;
    @Column(name = "fromKm")
    public float    fromKm;
    @Column(name = "toKm")
    public float    toKm;
    @Column(name = "fixedPrice")
    public float    fixedPrice;

    /**
     * Links the band to the given tariff before saving, so the tariff should already be stored and
     * have a row id.
     */
    public static DistancePrice createDistancePrice(Tariff tariff, DistancePriceData data) {
        DistancePrice dp = new DistancePrice();
        dp.tariff = tariff;
        dp.fixedPrice = data.fixedPrice;
        dp.pricePerKm = data.pricePerKm;
        dp.fromKm = data.fromKm;
        dp.toKm = data.toKm;
        dp.save();
        return dp;
    }

    /**
     * tariffId is the Tariff row id, which is what the Tariff column holds.
     */
    public static List<DistancePrice> getDistancePrice(long tariffId) {
        return new Select().from(DistancePrice.class)
                                .where("Tariff = ?", tariffId)
                                    .orderBy("fromKm")
                                        .execute();
    }

    /**
     * Requires super.equals as well as matching prices, range and tariff. tariff must be non-null
     * or the last check throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DistancePrice that = (DistancePrice) o;

        if (Float.compare(that.pricePerKm, pricePerKm) != 0) return false;
        if (Float.compare(that.fromKm, fromKm) != 0) return false;
        if (Float.compare(that.toKm, toKm) != 0) return false;
        if (Float.compare(that.fixedPrice, fixedPrice) != 0) return false;
        return tariff.equals(that.tariff);
    }

    /**
     * tariff must be non-null here too. A float field that is zero adds 0 rather than its bit
     * pattern.
     */
    @Override
    public int hashCode() {
        int result = tariff.hashCode();
        result = 31 * result + (pricePerKm != +0.0f ? Float.floatToIntBits(pricePerKm) : 0);
        result = 31 * result + (fromKm != +0.0f ? Float.floatToIntBits(fromKm) : 0);
        result = 31 * result + (toKm != +0.0f ? Float.floatToIntBits(toKm) : 0);
        result = 31 * result + (fixedPrice != +0.0f ? Float.floatToIntBits(fixedPrice) : 0);
        return result;
    }
}
