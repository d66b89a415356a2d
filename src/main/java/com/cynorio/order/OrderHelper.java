/*
 * Static rules and arithmetic used around an order's lifecycle and pricing. The checks read
 * thresholds from app preferences, where a value of 0 or less turns a check off, and compare them
 * with the last known location or the time since the order went on route. doneOrder chains two of
 * these checks before showing the price dialog. The price methods come in pairs: one computes an
 * extras, discount or markup amount from a base price, and its counterpart recovers the same
 * amount from a price that already includes it. Text helpers format discount and markup for
 * display.
 */
package com.cynorio.order;

import android.location.Location;
import android.support.v4.app.FragmentActivity;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffCarExtra;
import com.cynorio.db.TariffDriverExtra;
import com.cynorio.ui.fragment.dialog.OrderPriceDialogFragment;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"SameParameterValue", "WeakerAccess", "unused"})
public class OrderHelper {

    // Runs the distance check before the duration check and shows a toast for the first one that
    // fails. Returns true once both pass, even when context is null and no dialog is shown.
    public static boolean doneOrder(App app, FragmentActivity context, Order order) {
        boolean result = false;
        final Location lastLocation = app.getLocationManager().getLastLocation();

        if (isFarFromDestination(app, lastLocation, order)) {
            String msg = app.getString(R.string.you_to_far_from_destination);
            Utils.makeToast(app, msg);

        } else if (isTravelTooShort(app, order)) {
            String msg = app.getString(R.string.travel_to_short);
            Utils.makeToast(app, msg);

        } else {

            if (context != null) {
                OrderPriceDialogFragment.show(order.getId(), context);
            }

            result = true;
        }
        return result;
    }

    /*
    * Returns true if the distance from the last destination is too big
    * */
    public static boolean isFarFromDestination(App app, Location lastLocation, Order order) {
        boolean isFar = false;
        int distance = app.getPreferences().getDoneStateDistance();
        // A preference of 0 or less disables the check, and so does an order without destinations.
        // Only the last destination is compared: a limit of 300 with 450 measured returns true. A
        // measured distance of exactly 0.0 never counts as far.
        if (distance > 0) {
            List<Address> destinations = order.destinations();
            if (destinations.size() > 0) {
                Address lastDestination = destinations.get(destinations.size() - 1);
                double distanceFromDestination = DistanceUtils.getDistance(lastLocation, lastDestination);
                if (distanceFromDestination > 0.0 && distanceFromDestination > distance) {
                    isFar = true;
                }
            }
        }

        return isFar;
    }

    public static boolean isTravelTooShort(App app, Order order) {
        boolean tooShort = false;
        int minTime = app.getPreferences().getTravelMinTime();
        // Disabled when the preference is 0 or less or the order has no on-route time. Otherwise,
        // fewer elapsed minutes since going on route than the minimum make the trip too short.
        if (minTime > 0 && order.onRouteDate != null) {
            long millisecondsPassed = System.currentTimeMillis() - order.onRouteDate.getTime();
            if (TimeUtils.millisecondsToMinutes(millisecondsPassed) < minTime) {
                tooShort = true;
            }
        }
        return tooShort;
    }

    // True when the order's date falls before now plus its reminder minutes. With a reminder of
    // 30, an order due in 20 minutes may start, but one due in 45 may not.
    public static boolean canStartPerforming(Order order) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, order.getReminderTime());
        Date canStartPerformingInMinutes = calendar.getTime();
        return order.date.getTime() < canStartPerformingInMinutes.getTime();
    }

    public static boolean canCancelOrder(Order order) {
        return order != null
                && order.type != null
                && order.type.driverCanCancel;
    }

    /*
       * Returns true if the distance from the client address is too big
       * */
    public static boolean isFarFromClient(App app, Order order) {
        Address address = order.getAddress();

        boolean isFar = false;
        // Same rule as isFarFromDestination, measured from the last known location to the order's
        // pickup address, with its own distance preference.
        int distance = app.getPreferences().getArrivedStateDistance();
        if (distance > 0) {
            double distanceFromClientLocation = DistanceUtils.getDistance(app.getLocationManager().getLastLocation(), address);
            if (distanceFromClientLocation > 0.0 && distanceFromClientLocation > distance) {
                isFar = true;
            }
        }
        return isFar;
    }

    /*
    * Totals extras price
    */
    public static double getExtrasPrice(Order order, Tariff tariff, double price) {
        double extrasPrice = 0.0;

        // Each driver and car extra adds its fixed price plus its percent of the base price. Base
        // 1000 with one extra of 50 and 10% gives 50 + 100 = 150. A null order or tariff yields 0.
        if (order != null && tariff != null) {
            // driver
            List<TariffDriverExtra> tariffDriverExtras = TariffDriverExtra.getTariffExtras(tariff.getId(), order.getId());
            for (TariffDriverExtra tariffDriverExtra : tariffDriverExtras) {
                extrasPrice += tariffDriverExtra.price;
                extrasPrice += tariffDriverExtra.percent * price / 100.0;
            }
            //car
            List<TariffCarExtra> tariffCarExtras = TariffCarExtra.getTariffExtras(tariff.getId(), order.getId());
            for (TariffCarExtra tariffCarExtra : tariffCarExtras) {
                extrasPrice += tariffCarExtra.price;
                extrasPrice += tariffCarExtra.percent * price / 100.0;
            }
        }

        return extrasPrice;
    }

    public static double getExtrasPriceFromPriceWithExtras(Order order, Tariff tariff, double priceWithExtras) {
        double price = 0.0;
        double sumSum = 0.0;
        double sumPercent = 0.0;

        if (order != null && tariff != null) {
            // driver
            List<TariffDriverExtra> tariffDriverExtras = TariffDriverExtra.getTariffExtras(tariff.getId(), order.getId());
            for (TariffDriverExtra tariffDriverExtra : tariffDriverExtras) {
                sumSum += tariffDriverExtra.price;
                sumPercent += tariffDriverExtra.percent;
            }
            //car
            List<TariffCarExtra> tariffCarExtras = TariffCarExtra.getTariffExtras(tariff.getId(), order.getId());
            for (TariffCarExtra tariffCarExtra : tariffCarExtras) {
                sumSum += tariffCarExtra.price;
                sumPercent += tariffCarExtra.percent;
            }
        }

        if (order != null) {
            // Inverts getExtrasPrice. Since priceWithExtras = price + sumSum + price * sumPercent
            // / 100, price = (priceWithExtras - sumSum) / (1 + sumPercent / 100). With 1150, a sum
            // of 50 and 10%, price is 1100 / 1.1 = 1000 and 150 is returned. A null order returns
            // 0.
            price = (priceWithExtras - sumSum) / (1.0 + sumPercent / 100.0);
        } else {
            price = priceWithExtras;
        }

        return priceWithExtras - price;
    }

    /*
    * Returns discount amount
    */
    public static double getDiscountAmount(Order order, double price) {
        double discountSum = 0.0;
        if (order != null) {
            // Fixed discount plus its percent of the price: 50 and 10% of 1000 give 150.
            discountSum = order.discountSum;
            discountSum += order.discountPercent * price / 100.0;
        }
        return discountSum;

    }

    public static double getDiscountAmountFromPriceWithDiscount(Order order, double priceWithDiscount) {
        double discountSum = 0.0;
        if (order != null) {
            // Inverts getDiscountAmount. A price of 1000 with 50 and 10% off becomes 850, and (850
            // + 50) / 0.9 recovers 1000, so 150 is returned. A null order returns 0.
            discountSum = order.discountSum + priceWithDiscount;
            discountSum = discountSum / (1.0 - order.discountPercent / 100.0);
            return discountSum - priceWithDiscount;
        }
        return discountSum;
    }

    /*
    * Total wait min. price
    */
    public static double getWaitPrice(Order order, Tariff tariff) {
        return getWaitTime(order, tariff) * getPricePerWaitMinute(tariff);
    }

    /*
    * Total wait minutes
    */
    public static double getWaitTime(Order order, Tariff tariff) {
        double waitTime = 0.0;

        if (order == null) {
            return waitTime;
        }

        // A stored wait time above 0 takes precedence over the computed one.
        if (order.waitTime > 0) {
            return order.waitTime;
        }

        // Computed only while on route with a tariff and all three dates present; otherwise 0.
        if (order.status == Order.Status.ON_ROUTE && tariff != null
                && order.onRouteDate != null && order.arrivedDate != null && order.date != null) {

            // Waiting counts from the later of arrival and the scheduled date, so arriving before
            // the order's time is not counted. The tariff's included minutes are then subtracted,
            // and a result of 0 or less gives 0.
            long startWaitTime = Math.max(order.arrivedDate.getTime(), order.date.getTime());

            double waitMinutes = TimeUtils.secondsToMinutes((int) TimeUtils.millisecondsToSeconds(order.onRouteDate.getTime() - startWaitTime))
                    - tariff.minPriceIncludesWaitMinutes;
            if (waitMinutes > 0) {
                waitTime = waitMinutes;
            }
        }

        return waitTime;
    }

    public static double getPricePerWaitMinute(Tariff tariff) {
        return tariff != null ? tariff.pricePerWaitMinute : 0.0;
    }

    /*
    * Rounds price to the step from preferences
    * */
    public static double roundPrice(App app, double price) {
        float roundPrice = app.getPreferences().getRoundPrice();
        boolean isRoundPriceUp = app.getPreferences().getRoundPriceUp();
        // Both the input and the result pass through Format.formatDouble and are parsed back, so
        // rounding works on the formatted value.
        price = Double.parseDouble(Format.formatDouble(price));
        double resultPrice;
        // Rounds to the nearest multiple of the step, or up when the preference says so. With a
        // step of 5, 12.3 gives 10, or 15 when rounding up.
        if (!isRoundPriceUp) {
            resultPrice = Math.round(price / roundPrice) * roundPrice;
        } else {
            resultPrice = Math.ceil(price / roundPrice) * roundPrice;
        }
        return Double.parseDouble(Format.formatDouble(resultPrice));
    }

    public static boolean maybeHasExternalTariff(Order order) {
        return order.source == Order.Source.RBT || order.source == Order.Source.UPUP || order.source == Order.Source.EXCHANGE;
    }

    /*
    * Returns markup amount
    */
    public static double getMarkupAmount(Order order, double price) {
        double markupAmount = 0.0;
        if (order != null) {
            markupAmount = order.markupAmount;
            // Same shape as the discount: a fixed amount plus a percent of the price.
            markupAmount += order.markupPercent * price / 100;
        }
        return markupAmount;
    }

    public static double getMarkupAmountFromPriceWithMarkup(Order order, double priceWithMarkup) {
        double priceWithoutMarkup = priceWithMarkup;
        if (order != null) {
            // Inverts getMarkupAmount. With 20 and 10%, 1120 gives (1120 - 20) / 1.1 = 1000, so
            // 120 is returned. A null order returns 0.
            priceWithoutMarkup = (priceWithMarkup - order.markupAmount) / (1f + order.markupPercent / 100f);
        }
        return priceWithMarkup - priceWithoutMarkup;
    }

    public static String getMarkupText(App app, Order order, String currency) {
        // Returns an empty string when the show_markup resource is false. Otherwise the percent
        // and fixed parts, each prefixed with +, are joined by the localized "and" string; a part
        // of 0 or less is left out.
        if (!app.getResources().getBoolean(R.bool.show_markup)) {
            return "";
        }

        StringBuilder markupText = new StringBuilder();
        if (order.markupPercent > 0f) {
            markupText.append("+").append(Format.formatDouble(order.markupPercent)).append("%");
        }
        if (order.markupPercent > 0f && order.markupAmount > 0f) {
            markupText.append(" ").append(app.getString(R.string.and)).append(" ");
        }
        if (order.markupAmount > 0f) {
            markupText.append("+").append(Format.formatDouble(order.markupAmount, currency));
        }
        return markupText.toString();
    }

    public static String getDiscountText(App app, Order order, String currency) {
        // Unlike the markup text, the percent carries no sign and the fixed sum is prefixed with
        // -. Parts of 0 or less are left out, so an order without discount yields an empty string.
        StringBuilder discountText = new StringBuilder();
        if (order.discountPercent > 0f) {
            discountText.append(Format.formatDouble(order.discountPercent)).append("%");
        }
        if (order.discountPercent > 0f && order.discountSum > 0f) {
            discountText.append(" ").append(app.getString(R.string.and)).append(" ");
        }
        if (order.discountSum > 0f) {
            discountText.append("-").append(Format.formatDouble(order.discountSum, currency));
        }
        return discountText.toString();
    }
}
