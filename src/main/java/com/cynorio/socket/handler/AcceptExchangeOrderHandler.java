/*
 * Handles the reply to an exchange accept request. AcceptOrderDelegate applies the usual result
 * handling. When it returns an order, which happens only on RESULT_OK for a stored order, the
 * order takes data.newOrderId as its orderId and is saved again.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.data.AcceptExchangeOrderData;

public class AcceptExchangeOrderHandler extends AbstractPacketHandler<AcceptExchangeOrderData> {
    private final AcceptOrderDelegate delegate;


    public AcceptExchangeOrderHandler(App app) {
        super(app, AcceptExchangeOrderData.class);
        delegate = new AcceptOrderDelegate(app);
    }

    @Override
    public void handle(AcceptExchangeOrderData data) {
        Order order = delegate.handle(data.orderId, data.result);

        if (order != null) {
            order.orderId = data.newOrderId;
            order.save(false);
        }
    }
}
