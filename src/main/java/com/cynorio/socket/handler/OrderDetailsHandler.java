/*
 * Merges incoming order details into an order already stored locally, and drops details whose
 * order id is not stored.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.OrderDetailsData;

public class OrderDetailsHandler extends AbstractPacketHandler<OrderDetailsData> {

    @SuppressWarnings("unused")
    private static final String TAG = OrderDetailsHandler.class.getSimpleName();

    public OrderDetailsHandler(App app) {
        super(app, OrderDetailsData.class);
    }

    @Override
    public void handle(OrderDetailsData data) {
        saveOrderDetails(data);
    }

    /**
     * Returns the updated order, or null when no stored order has the id, in which case nothing is
     * written.
     */
    Order saveOrderDetails(OrderDetailsData orderDetailsData) {
        Order order = Order.getOrderById(orderDetailsData.orderId);
        if (order != null) {
            OrderManager.setOrderDetails(app, order, orderDetailsData);
        }
        return order;
    }
}
