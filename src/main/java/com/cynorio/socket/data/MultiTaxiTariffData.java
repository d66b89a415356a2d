/*
 * MessagePack record for a tariff tied to one order, presented through TariffData and
 * ExternalTariffData. Every field after orderId is optional and stays zero or null when missing.
 * Like the exchange tariff record, it reports a constant id from Tariff, false for personal, zero
 * time stamps and empty lists. It also fixes the minimum-price operation at 1, the idle delay at 0
 * and the algorithm at TIME_OR_DISTANCE, instead of reading them from the data.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class MultiTaxiTariffData implements TariffData, ExternalTariffData {

    @Index(0)
    public int orderId;

    @Index(1)
    @Optional
    public String tariffName;

    @Index(2)
    @Optional
    public double minPrice;

    @Index(3)
    @Optional
    public float minPriceIncludesKms;

    @Index(4)
    @Optional
    public float minPriceIncludesMinutes;

    @Index(5)
    @Optional
    public float minPriceIncludesWaitMinutes;

    @Index(6)
    @Optional
    public float pricePerKm;

    @Index(7)
    @Optional
    public float pricePerMinute;

    @Index(8)
    @Optional
    public float pricePerWaitMinute;

    /**
     * The index layout differs from the exchange tariff record, where idleSpeed sits at index 10,
     * so the two records cannot be unpacked from each other's arrays.
     */
    @Index(9)
    @Optional
    public int idleSpeed;

    /**
     * The two country-side fields are unpacked here but not reachable through TariffData; code
     * that needs them must read the fields directly.
     */
    @Index(10)
    @Optional
    public float countrySidePricePerKm;

    @Index(11)
    @Optional
    public int countrySideZone;

    @Override
    public int getTariffId() {
        return Tariff.MULTI_TAXI_TARIFF_ID;
    }

    @Override
    public String getName() {
        return tariffName;
    }

    @Override
    public Boolean getPersonal() {
        return false;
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
        return new ArrayList<>();
    }

    @Override
    public int getStartTimeStamp() {
        return 0;
    }

    @Override
    public int getEndTimeStamp() {
        return 0;
    }

    @Override
    public List<Integer> getAutoTypes() {
        return new ArrayList<>();
    }

    @Override
    public List<TariffExtraData> getDriverExtras() {
        return new ArrayList<>();
    }

    @Override
    public List<TariffExtraData> getCarExtras() {
        return new ArrayList<>();
    }

    @Override
    public List<TariffZoneData> getZones() {
        return new ArrayList<>();
    }

    /**
     * Hard-coded rather than unpacked, because this record has no field for it.
     */
    @Override
    public int getMinPriceOperation() {
        return 1;
    }

    /**
     * Always 0, whatever the server sends, because idle delay is not part of this record's layout.
     */
    @Override
    public double getIdleDelay() {
        return 0;
    }

    /**
     * The same algorithm for every instance, unlike the exchange tariff record, which maps a
     * packed code.
     */
    @Override
    public Tariff.Algorithm getAlgorithm() {
        return Tariff.Algorithm.TIME_OR_DISTANCE;
    }

    @Override
    public List<DistancePriceData> getDistancePrices() {
        return new ArrayList<>();
    }

    @Override
    public List<TimePriceData> getTimePrices() {
        return new ArrayList<>();
    }

    @Override
    public String getTariffName() {
        return tariffName;
    }

    @Override
    public int getOrderId() {
        return orderId;
    }

}
