/*
 * Handles a decoded list of broadcast orders. Each item is checked by a BroadcastOrderFilter.
 * Filtered items are only set aside. The rest become BROADCAST orders: auto-accepting ones are
 * passed to the accept manager, and others are stored as offers with a notification when the list
 * holds a single order. If anything got through, Order listeners are notified and the broadcast
 * sound may play. Then the accept manager's accept() runs.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.filter.BroadcastOrderFilter;
import com.cynorio.notification.SoundManager;
import com.cynorio.order.OrderHelper;
import com.cynorio.order.OrderManager;
import com.cynorio.reminder.BroadcastNotification;
import com.cynorio.reminder.BroadcastNotificationRunner;
import com.cynorio.socket.data.OrderData;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.template.Template;

public abstract class AbstractOrderPacketHandler<T extends OrderData> extends AbstractPacketHandler<List<T>> {
    private static final String TAG = AbstractOrderPacketHandler.class.getSimpleName();

    public AbstractOrderPacketHandler(App app, Template<List<T>> template) {
        super(app, template);
    }

    @Override
    public void handle(final List<T> data) {
        final List<T> filtered = new ArrayList<>();

        for (T orderData : data) {
            BroadcastOrderFilter filter = new BroadcastOrderFilter(app, orderData);

            if (filter.isFilter()) {
                filtered.add(orderData);
                continue;
            }

            Order currentOrder = Order.getCurrentOrder();
            // Auto-accept needs all three conditions: the order reports it is acceptable, the
            // filter allows auto-accept, and Order.getCurrentOrder() is null. The current order is
            // looked up again for each item.
            if (orderData.isAcceptable() && filter.isAutoAccept() && currentOrder == null) {
                Order order = OrderManager.createOrder(app, orderData, Order.Status.AUTO_ACCEPTING,
                        Order.Kind.BROADCAST, false);
                if (OrderHelper.canStartPerforming(order)) {
                    app.getOrderAcceptManager().add(order);
                }
            } else {
                Order order = OrderManager.createOrder(app, orderData, Order.Kind.BROADCAST, false);

                if (data.size() == 1) { // Notify only when a single order arrives
                    BroadcastNotification broadcastNotification = new BroadcastNotification(app, order);
                    if (broadcastNotification.canRunNotification()) {
                        runOnUiThread(new BroadcastNotificationRunner(app, order));
                    }
                }
            }
        }

        // Play broadcast sound
        if (data.size() > filtered.size()) {
            Order.notifyChanged(Order.class);

            Order currentOrder = Order.getCurrentOrder();
            // If play_broadcast_sound_on_order is false and a current order exists, this returns
            // before the sound and before accept() below. Example: 2 orders received, 0 filtered,
            // a current order, and the flag false give no sound and no accept() call.
            if (!app.getResources().getBoolean(R.bool.play_broadcast_sound_on_order) && currentOrder != null) {
                return;
            }
            new SoundManager(app).playBroadcastSound();
        }

        // When every item was filtered, the block above is skipped and this still runs.
        app.getOrderAcceptManager().accept();
    }
}
