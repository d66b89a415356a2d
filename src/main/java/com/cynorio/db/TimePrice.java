/*
 * Stores one time band of a tariff: a fromMinute to toMinute range with a per-minute price and a
 * fixed price. createTimePrice copies a TimePriceData message into a new row and saves it;
 * getTimePrice returns every band of a tariff by the tariff's local row id, in no stated order.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TimePriceData;

import java.util.List;

@Table(name = "TimePrices")
public class TimePrice extends Model{

    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "pricePerMinute")
    public float pricePerMinute;

    @Column(name = "fromMinute")
    public float fromMinute;

    @Column(name = "toMinute")
    public float toMinute;

    @Column(name = "fixedPrice")
    public float fixedPrice;

    public static TimePrice createTimePrice(Tariff tariff, TimePriceData data){
        TimePrice timePrice = new TimePrice();
        timePrice.tariff = tariff;
        timePrice.fixedPrice = data.fixedPrice;
        timePrice.pricePerMinute = data.pricePerMinute;
        timePrice.fromMinute = data.fromMinute;
        timePrice.toMinute = data.toMinute;
        timePrice.save();
        return timePrice;
    }

    public static List<TimePrice> getTimePrice(long tariffId){
        return new Select()
                .from(TimePrice.class)
                .where("Tariff = ?", tariffId)
                .execute();
    }

    @Override
    public boolean equals(Object o) {
        // Compares each price and range field with Float.compare, which treats NaN as equal to
        // itself and 0.0f and -0.0f as different, and then compares the tariff.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TimePrice timePrice = (TimePrice) o;

        if (Float.compare(timePrice.pricePerMinute, pricePerMinute) != 0) return false;
        if (Float.compare(timePrice.fromMinute, fromMinute) != 0) return false;
        if (Float.compare(timePrice.toMinute, toMinute) != 0) return false;
        if (Float.compare(timePrice.fixedPrice, fixedPrice) != 0) return false;
        return tariff.equals(timePrice.tariff);

    }

    @Override
    public int hashCode() {
        int result = tariff.hashCode();
        // The +0.0f test maps both zeros to hash 0, so values equal under Float.compare still hash
        // alike; for example, 1.5f contributes Float.floatToIntBits(1.5f) = 1069547520.
        result = 31 * result + (pricePerMinute != +0.0f ? Float.floatToIntBits(pricePerMinute) : 0);
        result = 31 * result + (fromMinute != +0.0f ? Float.floatToIntBits(fromMinute) : 0);
        result = 31 * result + (toMinute != +0.0f ? Float.floatToIntBits(toMinute) : 0);
        result = 31 * result + (fixedPrice != +0.0f ? Float.floatToIntBits(fixedPrice) : 0);
        return result;
    }
}
