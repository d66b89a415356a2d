/*
 * Handles an accept reply for an order that is then removed. OK and not-allowed results show their
 * toasts. The local order with that id is deleted whatever the result, and the accept manager's
 * accept() runs last.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.AcceptOrderData;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.utils.Utils;

public class AcceptExternalOrderHandler extends AbstractPacketHandler<AcceptOrderData> {
    public AcceptExternalOrderHandler(App app) {
        super(app, AcceptOrderData.class);
    }

    @Override
    public void handle(AcceptOrderData data) {
        // Result codes other than these two show no toast but still reach the deletion below.
        switch (data.result) {
            case AcceptOrderPacket.RESULT_OK:
                Utils.makeToast(app, getString(R.string.your_application_accepted));
                break;
            case AcceptOrderPacket.RESULT_NOT_ALLOWED:
                Utils.makeToast(app, getString(R.string.not_allowed_accept_order));
                break;
        }

        Order order = Order.getOrderById(data.orderId);
        if (order != null) {
            order.delete();
        }

        app.getOrderAcceptManager().accept();
    }
}
