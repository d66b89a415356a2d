/*
 * Stores a bank card payment state on the matching order. For processed or failed states it also
 * shows a NotificationActivity message. The message appears even when no local order has that id.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.BankCardPaymentStateData;
import com.cynorio.ui.activity.NotificationActivity;

public class BankCardPaymentStateHandler extends AbstractPacketHandler<BankCardPaymentStateData> {
    public BankCardPaymentStateHandler(App app) {
        super(app, BankCardPaymentStateData.class);
    }

    @Override
    public void handle(BankCardPaymentStateData data) {
        int orderId = data.orderId;
        byte state = data.state;

        Order order = Order.getOrderById(orderId);
        if (order != null) {
            // The raw byte is stored only after Order.BankCardPaymentState.get converts it.
            order.bankCardPaymentState = Order.BankCardPaymentState.get(state);
            order.save();
        }

        // Any state other than PROCESSED or FAILED is stored but produces no message.
        switch (state) {
            case BankCardPaymentStateData.PROCESSED:
                notifyPaymentProcessed();
                break;
            case BankCardPaymentStateData.FAILED:
                notifyPaymentFailed();
                break;
        }
    }

    private void notifyPaymentFailed() {
        String title = getString(android.R.string.dialog_alert_title);
        String message = getString(R.string.failed_bank_card_payment);
        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, message));
    }

    private void notifyPaymentProcessed() {
        String title = getString(R.string.order_paid);
        String message = getString(R.string.success_bank_card_payment);
        // This runner gets an extra argument of 1 that the failure message does not pass.
        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, message, 1));
    }
}
