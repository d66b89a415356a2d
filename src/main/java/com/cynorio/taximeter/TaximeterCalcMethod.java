/*
 * Maps stored integer ids to taximeter calculation modes and rewrites a tariff or tariff zone for
 * an order under its mode. adaptTariffZone zeroes charges and sets the per-km price as the mode
 * requires, then passes the zone's tariff to adaptTariff, which adjusts minimum price, included
 * kilometres and minutes, and name. Both change the given objects in place and return them.
 */
package com.cynorio.taximeter;

import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.db.Transfer;
import com.cynorio.order.OrderHelper;

import java.util.HashMap;
import java.util.Map;

public enum TaximeterCalcMethod {

    ALWAYS_DISABLED(0),
    ALWAYS_ENABLED(1),
    TRANSFERS_ENABLED(2),
    TRANSFERS_DISABLED(3),
    ONLY_TIME_ENABLED(4),
    ONLY_TIME_TRANSFERS_DISABLED(5);

    private int id;

    /**
     * Filled once from values(); get returns null for an id with no mode.
     */
    private static final Map<Integer, TaximeterCalcMethod> lookup = new HashMap<>();

    static {
        for (TaximeterCalcMethod useCase : TaximeterCalcMethod.values()) {
            lookup.put(useCase.id, useCase);
        }
    }

    TaximeterCalcMethod(int id) {
        this.id = id;
    }

    public static TaximeterCalcMethod get(int id) {
        return lookup.get(id);
    }

    public static TariffZone adaptTariffZone(TariffZone tariffZone, Order order) {
        // Returned unchanged when anything is missing, the order price is 0, or a non-OWN order
        // has no explicit mode; an OWN order without one falls back to its type's
        // taximeterWithPrice.
        if (tariffZone == null || order == null || order.type == null ||
                (order.price == 0 && order.type.taximeter) ||
                order.price == 0 ||
                (order.source != Order.Source.OWN && order.taximeterCalcMethod == null)) {
            return tariffZone;
        }
        //only calc by time
        if ((order.taximeterCalcMethod != null ? order.taximeterCalcMethod : order.type.taximeterWithPrice).in(ONLY_TIME_ENABLED, ONLY_TIME_TRANSFERS_DISABLED)) {
            tariffZone.pricePerKm = Tariff.ONLY_TIME_DISTANCE_PRICE;
            tariffZone.charge = 0;
            tariffZone.endCharge = 0;
            tariffZone.startCharge = 0;
        }

        // Transfers lose start, end and flat charges whatever the mode.
        if (order.transfer) {
            tariffZone.charge = 0;
            tariffZone.endCharge = 0;
            tariffZone.startCharge = 0;
        }

        adaptTariff(tariffZone.tariff, order);
        return tariffZone;
    }

    /**
     * Identity membership; no arguments gives false.
     */
    public boolean in(TaximeterCalcMethod... useCases) {
        boolean result = false;
        for (TaximeterCalcMethod useCase : useCases) {
            if(this == useCase) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static Tariff adaptTariff(Tariff tariff, Order order) {
        if (tariff == null || order == null || order.type == null ||
                (order.price == 0 && order.type.taximeter) ||
                order.price == 0 ||
                (order.source != Order.Source.OWN && order.taximeterCalcMethod == null)) {
            return tariff;
        }

        TaximeterCalcMethod taximeterCalcMethod = order.taximeterCalcMethod != null ? order.taximeterCalcMethod : order.type.taximeterWithPrice;

        //only calc by time
        if (taximeterCalcMethod.in(ONLY_TIME_ENABLED, ONLY_TIME_TRANSFERS_DISABLED)) {
            // Rebuilds a base price from the order price, adding the discount back and removing
            // extras and markup: price 100 with discount 10, extras 5 and no markup gives a
            // minimum of 105.
            tariff.minPrice = order.price + OrderHelper.getDiscountAmountFromPriceWithDiscount(order, order.price) -
                    OrderHelper.getExtrasPriceFromPriceWithExtras(order, order.tariff, order.price) - OrderHelper.getMarkupAmountFromPriceWithMarkup(order, order.price);
            tariff.pricePerKm = Tariff.ONLY_TIME_DISTANCE_PRICE;
        }

        // Transfer values override the tariff only in these three modes; a negative transfer wait
        // time keeps the tariff's own.
        if (order.transfer && taximeterCalcMethod.in(ONLY_TIME_ENABLED, TRANSFERS_ENABLED, ALWAYS_ENABLED)) {
            Transfer transfer = Transfer.getByOrder(order);
            if (transfer != null) {
                tariff.minPrice = transfer.price;
                tariff.minPriceIncludesKms = transfer.distance;
                tariff.minPriceIncludesMinutes = transfer.time;
                tariff.minPriceIncludesWaitMinutes = transfer.waitTime >= 0 ? transfer.waitTime : tariff.minPriceIncludesWaitMinutes;
                tariff.name = String.format("%s (%s)", tariff.name, transfer.name);
            }

            //negative included kms or mins are replaced by an effectively unlimited amount
            if (tariff.minPriceIncludesKms < 0) {
                tariff.minPriceIncludesKms = Integer.MAX_VALUE;
                tariff.minPriceOperation = Tariff.MIN_PRICE_OPERATION_OR;
            }

            if (tariff.minPriceIncludesMinutes < 0) {
                tariff.minPriceIncludesMinutes = Integer.MAX_VALUE;
                tariff.minPriceOperation = Tariff.MIN_PRICE_OPERATION_OR;
            }
        }
        return tariff;
    }
}
