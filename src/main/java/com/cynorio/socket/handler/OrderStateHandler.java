/*
 * Applies an order status change from the server and reacts to three states. When an order starts
 * being performed and its destinations are not yet loaded, the handler requests its details and
 * opens the order screen. Going on route starts the taximeter. Completion reconnects the client
 * when the stored version is negative, and otherwise runs the order reminder check. Other states
 * only update the stored status.
 */
package com.cynorio.socket.handler;

import android.content.Context;
import android.content.Intent;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.OrderStateData;
import com.cynorio.socket.packet.OrderDetailsPacket;
import com.cynorio.socket.packet.OrderStatePacket;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.ui.activity.OrderActivity;

public class OrderStateHandler extends AbstractPacketHandler<OrderStateData> {

	@SuppressWarnings("unused")
	private static final String TAG = OrderStateHandler.class.getSimpleName();

    public OrderStateHandler(App app) {
        super(app, OrderStateData.class);
    }

    @Override
	public void handle(OrderStateData data) {
        int orderId = data.orderId;
        byte state = data.state;

        // The start-performing branch checks this result for null before using it.
        Order order = OrderManager.updateStatus(app, orderId, state);

        /*
        we need to load order details if we doesn't have it.
        Otherwise we will show order activity with an empty list of destinations.
        */
        switch (state) {
            case OrderStatePacket.STATE_START_PERFORMING:
                // An order that already has destinations is left as it is: no details request and
                // no screen launch from here.
                if (order != null && order.destinations().size() == 0) {
                    app.getClient().send(new OrderDetailsPacket(orderId));
                    startOrderActivity(app, order);
                }
                break;
            case OrderStatePacket.STATE_ON_ROUTE:
                TaximeterHelper.startTaximeter(app, order);
                break;
            case OrderStatePacket.STATE_DONE:
                if (app.getPreferences().getVersion() < 0) {
                    app.getClient().reconn();
                } else {
                    app.getOrderReminder().orderRemindCheck();
                }
                break;
        }
	}

	private void startOrderActivity(final Context context, final Order order) {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent orderActivity = new Intent(context, OrderActivity.class);
                orderActivity.putExtra("extra_order_id", order.getId());
                // Required because the launch goes through a context that is not an activity.
                orderActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(orderActivity);
            }
        });
	}
}
