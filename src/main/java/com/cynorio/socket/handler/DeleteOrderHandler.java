package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;

/**
 * The server withdraws an order that is not taken yet (own, exchange, UpUp, RBT, MultiTaxi).
 */
public class DeleteOrderHandler extends AbstractPacketHandler<Integer> {

    public DeleteOrderHandler(App app) {
        super(app, Integer.class);
    }

    @Override
    public void handle(Integer orderId) {
        if (orderId != null) {
            Order.deleteOrder(orderId);
            Order.notifyChanged(Order.class);
        }
    }
}
