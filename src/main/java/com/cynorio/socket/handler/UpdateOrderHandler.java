/*
 * Handles order updates the same way as order details, but after the inherited save it also tells
 * the driver the order changed, naming its address in a notification posted to the UI thread.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.ui.activity.NotificationActivity;

public class UpdateOrderHandler extends OrderDetailsHandler {

    public UpdateOrderHandler(App app) {
        super(app);
    }

    @Override
    Order saveOrderDetails(OrderDetailsData orderDetailsData) {
        Order order =  super.saveOrderDetails(orderDetailsData);
        if (order != null) {
            notifyOrderChanged(order);
        }
        return order;
    }

    /** Show notification to user */
    private void notifyOrderChanged(Order order) {
        String title = getString(android.R.string.dialog_alert_title);
        String message = String.format(getString(R.string.order_changed), order.address);
        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, message));
    }

}
