/*
 * Holds a tariff decoded from MessagePack and serves it as both TariffData and ExternalTariffData.
 * It mirrors RbtTariffData but has no country-side start charge field, so indices run 0 to 11.
 * Only orderId is required, and the optional fields fall back to null or 0 when missing. The
 * tariff id is the constant UPUP_TARIFF_ID, the list getters return new empty lists, and the
 * algorithm is TIME_OR_DISTANCE. getZones builds at most one zone from the country-side fields.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class UpUpTariffData implements TariffData, ExternalTariffData {

    /**
     * Required on the wire and returned by getOrderId.
     */
    @Index(0)
    public int orderId;
    @Optional
    @Index(1)
    public String tariffName;
    @Optional
    @Index(2)
    public double minPrice;
    @Optional
    @Index(3)
    public float minPriceIncludesKms;
    @Optional
    @Index(4)
    public float minPriceIncludesMinutes;
    @Optional
    @Index(5)
    public float minPriceIncludesWaitMinutes;
    @Optional
    @Index(6)
    public float pricePerKm;
    @Optional
    @Index(7)
    public float pricePerMinute;
    @Optional
    @Index(8)
    public float pricePerWaitMinute;
    @Optional
    @Index(9)
    public int idleSpeed;
    @Optional
    @Index(10)
    public float countrySidePricePerKm;
    /**
     * Only values above 0 make getZones emit a zone.
     */
    @Optional
    @Index(11)
    public int countrySideZone;

    @Override
    public int getTariffId() {
        // One id shared by every instance, whatever the decoded content.
        return Tariff.UPUP_TARIFF_ID;
    }

    @Override
    public String getName() {
        return tariffName;
    }

    @Override
    public Boolean getPersonal() {
        // Boxed in the interface, but never null here.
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
        // A new list each call, so changes by a caller do not persist; the other empty-list
        // getters work the same way.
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
        // For example, countrySideZone 2 and countrySidePricePerKm 0.8 give one zone with id 2 and
        // pricePerKm 0.8. startCharge stays 0 here, unlike in RbtTariffData, and a zone of 0 or
        // below yields an empty list.
        List<TariffZoneData> zones = new ArrayList<>();
        if (countrySideZone > 0) {
            TariffZoneData zoneData = new TariffZoneData();
            zoneData.pricePerKm = countrySidePricePerKm;
            zoneData.zoneId = countrySideZone;
            zones.add(zoneData);
        }
        return zones;
    }

    @Override
    public int getMinPriceOperation() {
        return 1;
    }

    @Override
    public double getIdleDelay() {
        return 0;
    }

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
        // The same field as getName, exposed for ExternalTariffData.
        return tariffName;
    }

    @Override
    public int getOrderId() {
        return orderId;
    }

}
