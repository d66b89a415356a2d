/*
 * Shows one announcement for a broadcast order, either as a toast or as the full-screen accept
 * screen, depending on a preference. It then raises the order's stored count and timestamp, which
 * BroadcastNotification reads to cap and space out later announcements. Each instance registers on
 * the app event bus when built and unregisters when an inbound-message finish event arrives.
 */
package com.cynorio.reminder;

import android.text.format.DateUtils;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.OrderNotification;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.InboundMessageActivity;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.Date;
import java.util.Timer;

public class BroadcastNotificationRunner implements Runnable {

    private App app;
    private Order order;

    public BroadcastNotificationRunner(App app, Order order) {
        this.app = app;
        this.order = order;
        app.getEventBus().register(this);
    }

    @Override
    public void run() {

        if (!app.getPreferences().broadcastOrderNotificationIsActive()) {

            // The record is created here as well, so the count update below has a row to load even
            // if no gate check ran first.
            OrderNotification orderNotification = OrderNotification.getById(order.orderId);
            if (orderNotification == null) {
                orderNotification = new OrderNotification(order.orderId, 0);
                orderNotification.save(false);
            }


            // 1 - toast only, 2 - fullscreen accept screen
            int type = app.getPreferences().getTypeNotificationsForBroadcastOrder();
            // Any other type shows nothing but is still counted as a notification below.
            if (type == 1) {
                showToast(order);
            } else if (type == 2) {
                showNotification(order, app.getPreferences().getLifetimeNotificationsForBroadcastOrder());
            }

            // Reloaded by id so the increment starts from the stored count, not from the copy read
            // before the announcement.
            orderNotification = OrderNotification.load(OrderNotification.class, orderNotification.getId());
            orderNotification.countNotifications++;
            orderNotification.lastNotification = new Date();
            orderNotification.save();
        }
    }

    private void showNotification(Order order, int timeout) {
        AcceptOrderActivity.start(app, order.getId());
        AcceptOrderActivity.AcceptOrderActivityRunner task =
                new AcceptOrderActivity.AcceptOrderActivityRunner(app, order, timeout);
        // Each call creates its own Timer; the task runs at once and then every second, and it is
        // given the lifetime from preferences.
        new Timer().scheduleAtFixedRate(task, 0, DateUtils.SECOND_IN_MILLIS);
    }

    private void showToast(Order order) {
        // The text is the order address followed by its formatted time in parentheses; the toast
        // is posted to the UI thread.
        final String notificationText = String.format("%s (%s)", order.address, TimeUtils.getTimeFormat().format(order.date));
        Utils.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Utils.makeToast(app, notificationText);
                    }
                }
        );
    }

    public void onEvent(InboundMessageActivity.FinishEvent event) {
        stop();
    }

    private void stop() {
        app.getEventBus().unregister(this);
    }
}
