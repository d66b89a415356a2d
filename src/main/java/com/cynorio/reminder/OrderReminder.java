/*
 * Polls stored orders on a background Timer to raise reminders. After an auth event it checks
 * every 10 seconds, starting after 30 seconds. Any connection state event stops the polling and
 * forgets which orders were reminded. A check does nothing while a current order is set or no
 * session is open. Otherwise it starts at most one reserved-order reminder, plus at most one
 * broadcast-order announcement per tab.
 */
package com.cynorio.reminder;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.OrderTab;
import com.cynorio.order.OrderHelper;
import com.cynorio.socket.SocketEvents;
import com.cynorio.ui.activity.OrderReminderActivity;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class OrderReminder {
    private static final String TAG = OrderReminder.class.getSimpleName();
    /**
     * Orders already reminded in this polling run; it is synchronized because the timer thread
     * reads and adds entries while event handlers clear it.
     */
    final Set<Order> notifiedOrders = Collections.synchronizedSet(new HashSet<Order>());
    private App app;
    private Timer timer;
    private OrderRemindCheckTask orderRemindCheckTask;

    public OrderReminder(App app) {
        this.app = app;
        app.getEventBus().register(this);
        timer = new Timer();
    }

    public void onEvent(SocketEvents.AuthEvent event) {
        scheduleOrderRemind();
    }

    public void scheduleOrderRemind() {
        // Cancelling first keeps a single check task on the shared timer, so repeated auth events
        // do not stack polls.
        cancelOrderRemind();
        orderRemindCheckTask = new OrderRemindCheckTask();
        timer.schedule(orderRemindCheckTask,
                TimeUtils.secondsToMilliseconds(30),
                TimeUtils.secondsToMilliseconds(10)
        );
    }

    public void cancelOrderRemind() {
        if (orderRemindCheckTask != null) {
            orderRemindCheckTask.cancel();
        }

    }

    public void onEvent(SocketEvents.ConnectionStateEvent event) {
        notifiedOrders.clear();
        cancelOrderRemind();
    }

    public void orderRemindCheck() {

        if ((app.getPreferences().getCurrentOrderId() > 0) || !app.getPreferences().isSessionOpened()) {
            return;
        }

        List<Order> orders = Order.getReservedOrdersQuery().execute();
        for (Order order : orders) {
            // The break below means any other eligible orders wait for following ticks.
            if (OrderHelper.canStartPerforming(order)
                    && !notifiedOrders.contains(order)) {
                startRemind(order);
                notifiedOrders.add(order);
                break;
            }
        }

        List<OrderTab> orderTabs = OrderTab.selectAll().execute();
        for (OrderTab orderTab : orderTabs) {
            List<Order> tabOrders = Order.getOrdersByTabQuery(orderTab.tabId).execute();
            for (Order tabOrder : tabOrders) {
                // canRunNotification may create and save a notification record for this order as a
                // side effect.
                BroadcastNotification broadcastNotification = new BroadcastNotification(app, tabOrder);
                if (broadcastNotification.canRunNotification()) {
                    Utils.runOnUiThread(new BroadcastNotificationRunner(app, tabOrder));
                    break;
                }
            }
        }
    }

    private void startRemind(Order order) {
        Utils.runOnUiThread(new OrderReminderActivity.OrderRemindActivityRunner(app, order));
    }

    private class OrderRemindCheckTask extends TimerTask {
        @Override
        public void run() {
            orderRemindCheck();
        }
    }
}
