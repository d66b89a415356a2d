/*
 * Drives the taximeter for the current order: it decides whether the meter may run, starts or
 * restarts it, swaps tariffs and zones, prices the trip, and saves or restores the meter's state.
 * Tariffs and zones always pass through TaximeterCalcMethod.adaptTariff or adaptTariffZone before
 * reaching the Taximeter. Prices build in layers: getTripPrice sums the meter's own charges, then
 * getPrice adds extras and markup, subtracts discount and rounds. serializeTaximeter and
 * saveTaximeterState turn that result into data for the server and for preferences.
 */
package com.cynorio.taximeter;

import android.os.AsyncTask;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.order.OrderHelper;
import com.cynorio.socket.data.TaximeterStateData;
import com.cynorio.socket.data.TaximeterStatementData;
import com.cynorio.socket.packet.ExchangeTariffPacket;
import com.cynorio.socket.packet.MultiTaxiTariffPacket;
import com.cynorio.socket.packet.PullTaximeterStatePacket;
import com.cynorio.socket.packet.PushTaximeterStatePacket;
import com.cynorio.socket.packet.RbtTariffPacket;
import com.cynorio.socket.packet.TransferPacket;
import com.cynorio.socket.packet.UpUpTariffPacket;
import com.cynorio.taximeter.state.TaximeterState;
import com.cynorio.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class TaximeterHelper {
    public static void changeTaximeterTariff(App app, Order order, Taximeter taximeter) {
        // The equals check skips re-setting a tariff the meter already runs, so an unchanged order
        // does not re-adapt or reapply it.
        if (order.tariff != null && isUseTaximeter(app, order) && !order.tariff.equals(taximeter.getTariff())) {
            setTariff(taximeter, order, order.tariff);
        }
    }

    public static boolean isUseTaximeter(App app, Order order) {
        //no order - use preference
        if (order == null) {
            return app.getPreferences().isTaximeterEnabled();
        }

        // Any of these guards alone disables the meter: a bank card payment past NEW, a status
        // other than ON_ROUTE, or no order type.
        if (order.bankCardPaymentState != Order.BankCardPaymentState.NEW || order.status != Order.Status.ON_ROUTE || order.type == null) {
            return false;
        }

        //foreign order with a negative tariff id
        if (order.source != Order.Source.OWN && order.tariff != null && order.tariff.tariffId < 0) {
            return true;
        }

        //no fixed price
        if (order.price == 0 && order.type.taximeter) {
            return true;
        }

        //fixed price
        if (order.price != 0) {
            // A per-order calc method overrides the order type's default. For example, a price of
            // 500 with no order method, a type default of TRANSFERS_ENABLED and transfer false
            // returns false.
            switch (order.taximeterCalcMethod != null ? order.taximeterCalcMethod : order.type.taximeterWithPrice) {

                //always
                case ALWAYS_ENABLED:
                    return true;

                //not on transfer
                case TRANSFERS_DISABLED:
                case ONLY_TIME_TRANSFERS_DISABLED:
                    return !order.transfer;

                //on transfer only
                case TRANSFERS_ENABLED:
                    return order.transfer;

                //only time
                case ONLY_TIME_ENABLED:
                    return true;
            }
        }

        // Reached with a price of zero when the type has taximeter off, and also when the switch
        // matches no case.
        return false;
    }

    public static void setTariff(Taximeter taximeter, Order order, Tariff tariff) {
        taximeter.setTariff(TaximeterCalcMethod.adaptTariff(tariff, order), order);
    }

    public static void startTaximeter(App app, Order order) {
        // The shared meter is reset before any branch, so a foreign order sits idle until its
        // tariff packet is handled.
        app.getTaximeter().stopAndReset();

        // UPUP, MULTI_TAXI, RBT and EXCHANGE orders only ask the server for their tariff. Other
        // sources start locally, except transfers, which send a TransferPacket instead.
        switch(order.source) {
            case UPUP:
                app.getClient().send(new UpUpTariffPacket(order.orderId));
                break;
            case MULTI_TAXI:
                app.getClient().send(new MultiTaxiTariffPacket(order.orderId));
                break;
            case RBT:
                app.getClient().send(new RbtTariffPacket(order.orderId));
                break;
            case EXCHANGE:
                app.getClient().send(new ExchangeTariffPacket(order.orderId));
                break;
            default:
                if (isUseTaximeter(app, order)) {
                    if (order.transfer) {
                        app.getClient().send(new TransferPacket(order.orderId));
                    } else {
                        startTaximeter(app, app.getTaximeter(), order, order.tariff);
                    }
                }
                break;
        }

    }

    public static void startTaximeter(App app, Taximeter taximeter, Order order, Tariff tariff) {
        taximeter.stopAndReset();

        if (order != null) {
            // With no tariff given, one is looked up from the order type, car type, today's
            // weekday and the order time as minutes from midnight. If either id source is null,
            // the lookup is skipped.
            if (tariff == null && order.carType != null && order.type != null) {
                tariff = Tariff.getTariff(order.type.getId(), order.carType.getId(), TimeUtils.getWeekDay(), TimeUtils.minutesFromMidnight(order.date));
            }
            // Server state is requested for any non-null order, even when no tariff is found and
            // the meter stays stopped.
            app.getClient().send(new PullTaximeterStatePacket(order.orderId));
        }

        if (tariff != null) {
            tariff = TaximeterCalcMethod.adaptTariff(tariff, order);
            taximeter.start(tariff, order);
        }
    }

    public static void setTariffZone(Taximeter taximeter, Order order, TariffZone tariffZone) {
        taximeter.setTariffZone(TaximeterCalcMethod.adaptTariffZone(tariffZone, order), order);
    }

    public static double getExtrasPrice(Taximeter taximeter, Order order) {
        return OrderHelper.getExtrasPrice(order, taximeter.getTariff(), getTripPrice(taximeter, order, true));
    }

    public static double getTripPrice(Taximeter taximeter, Order order, boolean total) {
        // The base is the minimum price, the statements' price and the waiting price. Start, zone
        // and end charges are added below.
        double price = taximeter.getMinPrice() + taximeter.getStatementsPrice(order) + OrderHelper.getWaitPrice(order, taximeter.getTariff());
        TaximeterCalcMethod taximeterCalcMethod = null;

        if (order != null) {
            if (order.taximeterCalcMethod != null) {
                taximeterCalcMethod = order.taximeterCalcMethod;
            } else {
                taximeterCalcMethod = order.type.taximeterWithPrice;
            }
        }


        // The only-time methods drop the start, zone and end charges. For example, min 100,
        // statements 50, wait 20, start 30, zones 10 and end 5 give 215 normally, but 170 for
        // ONLY_TIME_ENABLED.
        if (taximeterCalcMethod == null || !taximeterCalcMethod.in(TaximeterCalcMethod.ONLY_TIME_ENABLED, TaximeterCalcMethod.ONLY_TIME_TRANSFERS_DISABLED)) {
            price += taximeter.getStartCharge() + taximeter.getZonesCharge();
        }
        // The end charge counts only for a total price, so a running, non-total price leaves it
        // out.
        if (total && (taximeterCalcMethod == null || !taximeterCalcMethod.in(TaximeterCalcMethod.ONLY_TIME_ENABLED, TaximeterCalcMethod.ONLY_TIME_TRANSFERS_DISABLED))) {
            price += taximeter.getEndCharge();
        }

        // Negative sums are clamped to zero.
        return Math.max(price, 0);
    }

    public static double getDiscountAmount(Taximeter taximeter, Order order) {
        return OrderHelper.getDiscountAmount(order, getTripPrice(taximeter, order, true));
    }

    public static double getMarkupAmount(Taximeter taximeter, Order order) {
        // This is the same trip price plus extras that getPrice marks up, so the markup shown
        // matches the markup that price applies. The discount is not taken off first.
        double price = getTripPrice(taximeter, order, true);
        price += OrderHelper.getExtrasPrice(order, taximeter.getTariff(), price);
        return OrderHelper.getMarkupAmount(order, price);
    }

    public static TaximeterStateData serializeTaximeter(App app, Taximeter taximeter, Order order) {
        TaximeterStateData taximeterState = new TaximeterStateData();
        // The waiting time is computed from the order loaded again by id, not from the passed
        // object.
        taximeterState.waitingMinutes = OrderHelper.getWaitTime(Order.getOrderById(order.orderId), taximeter.getTariff());
        taximeterState.price = getPrice(app, taximeter, order);

        List<TaximeterStatementData> list = new ArrayList<>();

        for (Statement statement: taximeter.getStatements()) {
            TaximeterStatementData taximeterStatementData = new TaximeterStatementData();
            // The int casts truncate metres, so 1234.9 becomes 1234. Missing tariffs and zones are
            // sent as -1.
            taximeterStatementData.distance = (int)statement.getDistance();
            taximeterStatementData.paidDistance = (int)statement.getPaidDistance();
            taximeterStatementData.paidTime = statement.getPaidTime();
            taximeterStatementData.time = statement.getTime();
            taximeterStatementData.tariff = statement.getTariff() != null ? statement.getTariff().tariffId : -1;
            taximeterStatementData.tariffZone = statement.getTariffZone() != null ? statement.getTariffZone().zone.zoneId : -1;
            list.add(taximeterStatementData);
        }

        taximeterState.statements = list;
        return taximeterState;
    }

    public static double getPrice(App app, Taximeter taximeter, Order order) {
        return getPrice(app, taximeter, order, true);
    }

    /**
     * Order matters here: extras are based on the trip price, markup on trip plus extras, and
     * discount on the marked-up price. Rounding applies only to totals. A null order returns the
     * bare trip price.
     */
    public static double getPrice(App app, Taximeter taximeter, Order order, boolean total) {
        double price =  getTripPrice(taximeter, order, total);

        if (order != null) {
            price += OrderHelper.getExtrasPrice(order, taximeter.getTariff(), price);
            price += OrderHelper.getMarkupAmount(order, price);
            price -= OrderHelper.getDiscountAmount(order, price);
            if (total) {
                price = OrderHelper.roundPrice(app, price);
            }
            price = Math.max(price, 0);
        }

        return price;
    }

    public static void saveTaximeterState(final App app, final Taximeter taximeter) {
        // Runs on an AsyncTask background thread. Preferences are always written, but the server
        // push happens only when the current order is ON_ROUTE.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                TaximeterState state = new TaximeterState(taximeter);
                app.getPreferences().saveTaximeterState(state);
                Order order = Order.getCurrentOrder();

                if (order != null && order.status == Order.Status.ON_ROUTE) {
                    app.getClient().send(new PushTaximeterStatePacket(app, order, taximeter));
                }

                return null;
            }
        }.execute();
    }

    public static void restoreTaximeterState(final App app, final Taximeter taximeter) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                TaximeterState state = app.getPreferences().getTaximeterState();

                if (state != null) {
                    // Statements and status are rebuilt off the main thread, before onPostExecute
                    // runs.
                    state.initTaximeter(taximeter);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs after doInBackground, so it sees the restored status. Updates
                // and the timer restart only for a meter that was running or paused, not for NONE
                // or STOPPED.
                if (taximeter.getStatus() != Taximeter.Status.NONE && taximeter.getStatus() != Taximeter.Status.STOPPED) {
                    taximeter.startUpdates();
                    taximeter.startTimer();
                }
            }
        }.execute();
    }
}
