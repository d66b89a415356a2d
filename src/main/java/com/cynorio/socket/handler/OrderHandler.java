/*
 * Receives a new order offer, stores it with kind NONE and schedules a one-second accept countdown
 * for it on a single shared Timer. The accept screen is launched only when there is no earlier
 * countdown or the last one has reached zero. An offer that arrives while another is still
 * counting down still gets its own task, but no second screen. Each offer also clears the
 * take-a-break preference.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.CommonOrderData;
import com.cynorio.ui.activity.AcceptOrderActivity;

import java.util.Timer;

public class OrderHandler extends AbstractPacketHandler<CommonOrderData> {

	@SuppressWarnings("unused")
	private static final String TAG = OrderHandler.class.getSimpleName();

	private final Timer timer = new Timer();
    /**
     * Countdown of the most recently received offer; each new offer replaces it.
     */
    private AcceptOrderActivity.AcceptOrderActivityRunner acceptTask;

    public OrderHandler(App app) {
        super(app, CommonOrderData.class);
    }

    @Override
	public void handle(CommonOrderData data) {
        final Order order = OrderManager.createOrder(app, data, Order.Kind.NONE);
        if (acceptTask == null || acceptTask.getCounter() == 0) {
            startActivity(order.getId());
        }
        startTask(order);
        app.getPreferences().setTakeBreak(false);
	}

    private void startActivity(final long id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AcceptOrderActivity.start(app, id);
            }
        });
    }

    private void startTask(Order order) {
        acceptTask = new AcceptOrderActivity.AcceptOrderActivityRunner(app, order);
        // The first tick runs immediately and later ticks follow every 1000 ms.
        timer.scheduleAtFixedRate(acceptTask, 0, 1000);
    }

    /**
     * Carries an order id and the counter value for one tick of an order's countdown.
     */
    public static class OrderRejectTickEvent {
        private long orderId;
        private int counter;

        public OrderRejectTickEvent(long orderId, int counter) {
            this.orderId = orderId;
            this.counter = counter;
        }

        public long getOrderId() {
            return orderId;
        }

        public int getCounter() {
            return counter;
        }
    }
}
