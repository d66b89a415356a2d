/*
 * Handles a cancelled-order packet and ignores order ids it does not know. If the order is the
 * driver's current one, it clears the current-order preference and stops and resets the taximeter.
 * It then marks the order cancelled with no kind, saves it, and shows the reason in a notification
 * screen on the UI thread when the server sent one.
 */
package com.cynorio.socket.handler;

import android.text.TextUtils;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.CancelOrderData;
import com.cynorio.ui.activity.NotificationActivity;

/**
 * The order is cancelled (by the driver's request or by the dispatcher).
 */
public class CancelOrderHandler extends AbstractPacketHandler<CancelOrderData> {

    public CancelOrderHandler(App app) {
        super(app, CancelOrderData.class);
    }

    @Override
    public void handle(CancelOrderData data) {
        Order order = Order.getOrderById(data.orderId);
        if (order == null) {
            return;
        }

        if (order.getId() == app.getPreferences().getCurrentOrderId()) {
            app.getPreferences().setCurrentOrderId(-1L);
            app.getTaximeter().stopAndReset();
        }

        order.status = Order.Status.CANCELED;
        order.kind = Order.Kind.NONE;
        order.save();

        // A null or empty reason cancels the order silently.
        if (!TextUtils.isEmpty(data.reasonText)) {
            notifyCanceled(data.reasonText);
        }
    }

    /** Show the reason to user */
    private void notifyCanceled(String reason) {
        String title = getString(R.string.order_canceling);
        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, reason));
    }
}
