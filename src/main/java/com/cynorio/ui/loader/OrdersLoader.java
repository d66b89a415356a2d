/*
 * Runs the given order query in the background, then fills each order's destinations, car extras,
 * driver extras and payment types with one further query per kind. The returned orders are
 * complete before they reach the UI thread.
 */
package com.cynorio.ui.loader;

import android.content.Context;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.From;
import com.cynorio.db.CarExtra;
import com.cynorio.db.DriverExtra;
import com.cynorio.db.Order;
import com.cynorio.db.PaymentType;

import java.util.List;

public class OrdersLoader extends ModelLoader<Order> {

    public OrdersLoader(Context context, From from) {
        super(context, from);
    }

    @Override
    public List<Order> loadInBackground() {
        List<Order> orders = super.loadInBackground();
        // Four extra queries run per order, so a list of n orders costs 4n queries on top of the
        // main one.
        for (Order order : orders) {
            order.destinations = Order.destinationsQuery(order.getId()).execute();
            order.carExtras = CarExtra.getCarExtras(order.getId());
            order.driverExtras = DriverExtra.getDriverExtras(order.getId());
            order.paymentTypes = PaymentType.getByOrder(order.getId());
        }

        return orders;
    }
}
