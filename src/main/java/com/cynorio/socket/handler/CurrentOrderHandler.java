package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.taximeter.TaximeterHelper;

/**
 * The order the driver works on, sent by the server after login.
 */
public class CurrentOrderHandler extends AbstractPacketHandler<CurrentOrderData> {

    Order order;

    public CurrentOrderHandler(App app) {
        super(app, CurrentOrderData.class);
    }

    @Override
    public void handle(CurrentOrderData data) {
        order = null;
        if (data == null || data.orderDetailsData == null) {
            return;
        }

        order = OrderManager.createCurrentOrder(app, data);

        // restart the taximeter when it does not run (new order or app restarted)
        if (order.status == Order.Status.ON_ROUTE && app.getTaximeter().getTariff() == null) {
            TaximeterHelper.startTaximeter(app, order);
        }
    }
}
