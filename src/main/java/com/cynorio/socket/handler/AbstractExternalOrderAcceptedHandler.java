/*
 * Turns a CurrentOrderData packet into a stored order. The order is created, given its status and
 * kind, tagged with the source the subclass returns, and saved. It is then opened in OrderActivity
 * and announced in a NotificationActivity message with its address. Subclasses only supply
 * getOrderSource.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;

public abstract class AbstractExternalOrderAcceptedHandler extends
        AbstractPacketHandler<CurrentOrderData> {
    public AbstractExternalOrderAcceptedHandler(App app) {
        super(app, CurrentOrderData.class);
    }

    @Override
    public void handle(CurrentOrderData data) {
        Order order = OrderManager.createOrder(app, data);
        OrderManager.updateOrderStatusAndKind(app, order);
        // The source is set after updateOrderStatusAndKind and before save, so the saved row
        // carries it.
        order.source = getOrderSource();
        order.save();

        startOrderActivity(order);
        notifyAccepted(order);
    }

    public abstract Order.Source getOrderSource();

    private void startOrderActivity(final Order order) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(app, OrderActivity.class);
                // The extra is the row id, which exists only because save() ran before this
                // runnable was posted.
                intent.putExtra("extra_order_id", order.getId());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }
        });
    }

    private void notifyAccepted(Order order) {
        String title = getString(android.R.string.dialog_alert_title);
        String message = String.format(getString(R.string.upup_order_accepted), order.address);
        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, message));
    }
}
