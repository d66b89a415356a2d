package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;

import org.msgpack.type.Value;

/**
 * The server drops every broadcast order; the body is empty.
 */
public class CleanBroadcastOrdersHandler extends AbstractPacketHandler<Value> {

    public CleanBroadcastOrdersHandler(App app) {
        super(app, Value.class);
    }

    @Override
    public void handle(Value data) {
        Order.deleteBroadcastOrders();
    }
}
