/*
 * Reuses the shared external-order acceptance handling, tagging accepted orders with the RBT
 * source.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;

public class RbtOrderAcceptedHandler extends AbstractExternalOrderAcceptedHandler {

    public RbtOrderAcceptedHandler(App app) {
        super(app);
    }

    @Override
    public Order.Source getOrderSource() {
        return Order.Source.RBT;
    }
}
