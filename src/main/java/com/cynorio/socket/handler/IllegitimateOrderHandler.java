/*
 * Handles the server's reply to an order request. A result other than 1 shows an "action not
 * allowed" toast. A result of 1 stores the supplied order as the current one, starts the taximeter
 * when the helper says the order uses it, and then opens the order screen on its taximeter tab
 * from the UI thread.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.IllegitimateOrderData;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.utils.Utils;

public class IllegitimateOrderHandler extends AbstractPacketHandler<IllegitimateOrderData> {

    private static final int RESULT_OK = 1;

    public IllegitimateOrderHandler(App app) {
        super(app, IllegitimateOrderData.class);
    }

    @Override
    public void handle(IllegitimateOrderData data) {
        if (data.result != RESULT_OK) {

            final String message = app.getString(R.string.action_not_allowed);
            Utils.makeToast(app, message);

        } else {

            // Creating the current order first gives it the id that the launched activity receives
            // as an extra.
            final Order order = OrderManager.createCurrentOrder(app, data.orderData);
            if (TaximeterHelper.isUseTaximeter(app, order)) {
                TaximeterHelper.startTaximeter(app, app.getTaximeter(), order, order.tariff);
            }
            startOrderActivity(order);
        }
    }

    private void startOrderActivity(final Order order) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent orderActivity = new Intent(app, OrderActivity.class);
                orderActivity.putExtra("extra_order_id", order.getId());
                orderActivity.putExtra("extra_tab", OrderActivity.TAXIMETER_TAB_INDEX);
                // Needed because the activity is started from the application context rather than
                // from an activity.
                orderActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(orderActivity);
            }
        });
    }
}
