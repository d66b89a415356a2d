/*
 * Reuses the shared external-order acceptance handling and only tags accepted orders with the UPUP
 * source.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;

public class UpUpOrderAcceptedHandler extends AbstractExternalOrderAcceptedHandler {

    public UpUpOrderAcceptedHandler(App app) {
        super(app);
    }

    @Override
    public Order.Source getOrderSource() {
        return Order.Source.UPUP;
    }

}
