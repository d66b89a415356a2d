/*
 * Shared result logic for accept replies. On RESULT_OK the stored order is updated, saved and
 * opened in OrderActivity. On RESULT_NOT_ALLOWED an auto-accepting order reverts to NEW, and any
 * other order makes a toast appear. Every call ends with the accept manager's accept(). The
 * returned order is non-null only for an OK result whose order exists locally.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.utils.Utils;

public class AcceptOrderDelegate {
    private App app;

    public AcceptOrderDelegate(App app) {
        this.app = app;
    }

    public Order handle(int orderId, int result) {
        Order order = null;

        switch (result) {
            case AcceptOrderPacket.RESULT_OK:
                order = handleOkResult(orderId);
                break;
            case AcceptOrderPacket.RESULT_NOT_ALLOWED:
                handleFailResult(orderId);
                break;
        }

        app.getOrderAcceptManager().accept();
        return order;
    }

    Order handleOkResult(int orderId) {
        // The break flag is cleared before the lookup, so it is cleared even when the order is not
        // found.
        app.getPreferences().setTakeBreak(false);

        Order order = Order.getOrderById(orderId);
        if (order == null) {
            // An OK result for an id with no local row leads to a reconnect, and null is returned.
            app.getClient().reconn();
        } else {
            // The status is read before updateOrderStatusAndKind runs, so the check sees the state
            // the order was in while waiting for the reply.
            boolean isAutoAccepted = (order.status == Order.Status.AUTO_ACCEPTING);

            OrderManager.updateOrderStatusAndKind(app, order);

            order.save();

            startOrderActivity(order);
            if (isAutoAccepted) {
                notifyAccepted(order);
            }
        }

        return order;
    }

    private void handleFailResult(int orderId) {
        Order order = Order.getOrderById(orderId);
        if (order != null) {
            // A refused auto-accept goes back to NEW without a message. Any other status leaves
            // the order as is and shows a toast.
            if (order.status == Order.Status.AUTO_ACCEPTING) {
                order.status = Order.Status.NEW;
                order.save();
            } else {
                Utils.makeToast(app, app.getString(R.string.not_allowed_accept_order));
            }
        }
    }

    private void startOrderActivity(final Order order) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(app, OrderActivity.class);
                intent.putExtra("extra_order_id", order.getId());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }
        });
    }

    private void notifyAccepted(Order order) {
        String title = app.getString(android.R.string.dialog_alert_title);
        String message = String.format(app.getString(R.string.order_auto_accepted), order.address);
        Utils.runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, message));
    }
}
