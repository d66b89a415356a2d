/*
 * Reopens a restored current order. The inherited current-order handling runs first, and then the
 * order screen is launched and the driver is shown a notification naming the order's address. Both
 * UI steps are posted through runOnUiThread.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;

public class RestoreOrderHandler extends CurrentOrderHandler {

    public RestoreOrderHandler(App app) {
        super(app);
    }

    @Override
    public void handle(CurrentOrderData data) {
        super.handle(data);
        // The inherited order field, as left by super.handle, decides what happens next; when it
        // is null neither the screen nor the notification appears.
        if (order != null) {
            startOrderActivity(order);
            notifyOrderRestored(order);
        }
    }

    /** Start order activity */
    private void startOrderActivity(final Order order) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(app, OrderActivity.class);
                intent.putExtra("extra_order_id", order.getId());
                // Required because the activity is started from the application context rather
                // than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }
        });
    }

    /** Show notification to user */
    private void notifyOrderRestored(Order order) {
        String title = getString(android.R.string.dialog_alert_title);
        String message = String.format(getString(R.string.order_restored), order.address);
        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, message));
    }

}
