/*
 * Replaces the locally stored reserved orders with the server's list. Existing reserved orders are
 * deleted, each received order is created as accepted and reserved, and listeners are notified
 * once at the end.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.OrderData;
import com.cynorio.socket.data.ReservedOrderData;
import com.cynorio.socket.data.template.ReservedOrderTemplate;

import java.util.List;

import org.msgpack.template.Templates;

public class ReservedOrdersHandler extends AbstractPacketHandler<List<ReservedOrderData>> {

    @SuppressWarnings("unused")
    private static final String TAG = ReservedOrdersHandler.class.getSimpleName();

    public ReservedOrdersHandler(App app) {
        super(app, Templates.tList(new ReservedOrderTemplate()));
    }

    @Override
    public void handle(List<ReservedOrderData> data) {
        // Deleting first means an empty list leaves no reserved orders stored.
        Order.deleteReservedOrders();
        for (OrderData orderData : data) {
            // Each order is created with the same trailing false, and the single notification
            // after the loop covers the whole batch.
            OrderManager.createOrder(app, orderData, Order.Status.ACCEPTED, Order.Kind.RESERVED, false);
        }
        Order.notifyChanged(Order.class);
    }
}
