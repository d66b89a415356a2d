/*
 * Reuses the shared external-order acceptance handling, tagging accepted orders with the
 * multi-taxi source.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;

public class MultiTaxiOrderAcceptedHandler extends AbstractExternalOrderAcceptedHandler {

    public MultiTaxiOrderAcceptedHandler(App app) {
        super(app);
    }

    @Override
    public Order.Source getOrderSource() {
        return Order.Source.MULTI_TAXI;
    }
}
