/*
 * Msgpack tariff record exposed through the TariffData interface. It holds a minimum price and its
 * included amounts, per-km, per-minute and per-wait-minute rates, applicable days and a start and
 * end value, car types, extras, zones, and distance and time price tables. Indexes 0 to 22 are
 * unpacked in order, and none is marked @Optional. Getters return fields as they are, except
 * getAlgorithm, which maps the stored int through Tariff.Algorithm.get on each call.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class CommonTariffData implements TariffData {

    @Index(0)
    public int tariffId;

    @Index(1)
    public String name;

    /**
     * Boxed Boolean, so besides true and false it can be null, and getPersonal passes that null
     * through.
     */
    @Index(2)
    public Boolean personal;

    /**
     * A double, while the per-unit rates below are floats.
     */
    @Index(3)
    public double minPrice;

    @Index(4)
    public float minPriceIncludesKms;

    @Index(5)
    public float minPriceIncludesMinutes;

    @Index(6)
    public float minPriceIncludesWaitMinutes;

    @Index(7)
    public float pricePerKm;

    @Index(8)
    public float pricePerMinute;

    @Index(9)
    public float pricePerWaitMinute;

    @Index(10)
    public int idleSpeed;

    @Index(11)
    public List<Integer> days;

    /**
     * The start and end values are plain ints; this class does no conversion on them.
     */
    @Index(12)
    public int startTimeStamp;

    @Index(13)
    public int endTimeStamp;

    @Index(14)
    public List<Integer> autoTypes;

    @Index(15)
    public List<TariffExtraData> driverExtras;

    @Index(16)
    public List<TariffExtraData> carExtras;

    @Index(17)
    public List<TariffZoneData> zones;

    @SuppressWarnings("unused")
    @Index(18)
    public int minPriceOperation;

    @Index(19)
    public double idleDelay;

    /**
     * Raw wire value; read it through getAlgorithm to get the enum.
     */
    @Index(20)
    public int algorithm;

    /**
     * The getters return these lists themselves, not copies, so changes made through a getter
     * change this record.
     */
    @Index(21)
    public List<DistancePriceData> distancePrices;

    @Index(22)
    public List<TimePriceData> timePrices;

    @Override
    public int getTariffId() {
        return tariffId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Boolean getPersonal() {
        return personal;
    }

    @Override
    public double getMinPrice() {
        return minPrice;
    }

    @Override
    public float getMinPriceIncludesKms() {
        return minPriceIncludesKms;
    }

    @Override
    public float getMinPriceIncludesMinutes() {
        return minPriceIncludesMinutes;
    }

    @Override
    public float getMinPriceIncludesWaitMinutes() {
        return minPriceIncludesWaitMinutes;
    }

    @Override
    public float getPricePerKm() {
        return pricePerKm;
    }

    @Override
    public float getPricePerMinute() {
        return pricePerMinute;
    }

    @Override
    public float getPricePerWaitMinute() {
        return pricePerWaitMinute;
    }

    @Override
    public int getIdleSpeed() {
        return idleSpeed;
    }

    @Override
    public List<Integer> getDays() {
        return days;
    }

    @Override
    public int getStartTimeStamp() {
        return startTimeStamp;
    }

    @Override
    public int getEndTimeStamp() {
        return endTimeStamp;
    }

    @Override
    public List<Integer> getAutoTypes() {
        return autoTypes;
    }

    @Override
    public List<TariffExtraData> getDriverExtras() {
        return driverExtras;
    }

    @Override
    public List<TariffExtraData> getCarExtras() {
        return carExtras;
    }

    @Override
    public List<TariffZoneData> getZones() {
        return zones;
    }

    @Override
    public int getMinPriceOperation() {
        return minPriceOperation;
    }

    @Override
    public double getIdleDelay() {
        return idleDelay;
    }

    @Override
    public Tariff.Algorithm getAlgorithm() {
        // Converted on every call; what an unlisted number maps to is decided by
        // Tariff.Algorithm.get.
        return Tariff.Algorithm.get(algorithm);
    }

    @Override
    public List<DistancePriceData> getDistancePrices() {
        return distancePrices;
    }

    @Override
    public List<TimePriceData> getTimePrices() {
        return timePrices;
    }
}
