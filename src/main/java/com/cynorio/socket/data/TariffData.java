/*
 * Describes the tariff values the program reads. RbtTariffData and UpUpTariffData implement it,
 * filling most list-valued members with empty lists and fixing the algorithm.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.List;

public interface TariffData {

    int getTariffId();
    String getName();
    Boolean getPersonal();
    double getMinPrice();
    float getMinPriceIncludesKms();
    float getMinPriceIncludesMinutes();
    float getMinPriceIncludesWaitMinutes();
    float getPricePerKm();
    float getPricePerMinute();
    float getPricePerWaitMinute();
    int getIdleSpeed();
    List<Integer> getDays();
    int getStartTimeStamp();
    int getEndTimeStamp();
    List<Integer> getAutoTypes();
    List<TariffExtraData> getDriverExtras();
    List<TariffExtraData> getCarExtras();
    List<TariffZoneData> getZones();
    int getMinPriceOperation();
    double getIdleDelay();
    Tariff.Algorithm getAlgorithm();
    List<DistancePriceData> getDistancePrices();
    List<TimePriceData> getTimePrices();
}
