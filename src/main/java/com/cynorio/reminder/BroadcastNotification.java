/*
 * Decides whether a broadcast order may be announced now. It combines global preferences, the
 * order's stored notification count and the seconds since the last stored notification. If the
 * order has no notification record yet, canRunNotification creates one with count 0. A
 * notification is allowed only when no current order is set or the current order is on route. It
 * is then capped by a maximum count and spaced by a minimum pause.
 */
package com.cynorio.reminder;

import android.text.format.DateUtils;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.OrderNotification;

import java.util.Date;

public class BroadcastNotification {

    private App app;
    private Order order;

    public BroadcastNotification(App app, Order order) {
        this.app = app;
        this.order = order;
    }

    public boolean canRunNotification() {
        // When this preference flag is true, the check returns false without reading or writing
        // storage.
        if (!app.getPreferences().broadcastOrderNotificationIsActive()) {
            int timeFromLastNotification = 0;
            boolean showingNotification = false;
            final int maxNotification = app.getPreferences().getMaxNotificationsForBroadcastOrder();
            final int timeBetweenNotification = app.getPreferences().getPauseNotificationsForBroadcastOrder();

            OrderNotification orderNotification = OrderNotification.getById(order.orderId);
            if (orderNotification == null) {
                orderNotification = new OrderNotification(order.orderId, 0);
                orderNotification.save(false);
            }
            // The pause is timed from the record this returns, which is found without this order's
            // id.
            OrderNotification orderLastNotification = OrderNotification.getLastNotification();

            if (orderLastNotification != null) {
                long currentTime = new Date().getTime();
                // A last record with no timestamp counts as "just now", which gives 0 elapsed
                // seconds.
                long lastNotificationTime = orderLastNotification.lastNotification != null ? orderLastNotification.lastNotification.getTime() : new Date().getTime();
                long timeInMillis = currentTime - lastNotificationTime;
                timeFromLastNotification = (int) (timeInMillis / DateUtils.SECOND_IN_MILLIS);
            }

            if (!(app.getPreferences().getCurrentOrderId() > 0) || Order.get(app.getPreferences().getCurrentOrderId()).isOnRouteState()) {
                // first show 
                if (orderNotification.countNotifications < maxNotification
                        && timeFromLastNotification == 0) {
                    showingNotification = true;
                }
                // without pause
                else if (orderNotification.countNotifications < maxNotification
                        && timeBetweenNotification == 0) {
                    showingNotification = true;
                } else if (orderNotification.countNotifications < maxNotification
                        && timeFromLastNotification >= timeBetweenNotification) {
                    showingNotification = true;
                }
            }
            return showingNotification;
        } else {
            return false;
        }
    }
}
