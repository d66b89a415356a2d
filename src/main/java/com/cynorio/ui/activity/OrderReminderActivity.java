/*
 * Shows a dialog that reminds the user of one stored order and lets them start or cancel it, and
 * includes a runner that raises that reminder from outside the activity. OrderRemindActivityRunner
 * plays a sound, launches the activity with the order's database id, posts a notification keyed by
 * that id, and registers itself on the app event bus. The activity loads the Order row by that id
 * through a loader and fills the view. Every time it closes, it posts a FinishEvent carrying the
 * id, and the runner for that id then unregisters, cancels its notification and stops the sound. A
 * service stop or a connection state change also stops the runner.
 */
package com.cynorio.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.notification.SoundManager;
import com.cynorio.order.OrderHelper;
import com.cynorio.service.MainService;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.packet.OrderStatePacket;
import com.cynorio.ui.fragment.dialog.CancelOrderDialogFragment;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.ui.view.OrderView;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

import java.util.List;

public class OrderReminderActivity extends BaseDialogActivity implements LoaderManager.LoaderCallbacks<List<Order>> {
    /**
     * Loader id; it must stay distinct from other loaders in this activity's support
     * LoaderManager.
     */
    private static final int LOADER_ORDER = 2031;
    /**
     * Intent extra key holding the order's database row id from Order.getId(), not the server-side
     * orderId field.
     */
    public static final String EXTRA_ID = "id_extra";

    private Order order;
    private OrderView orderView;
    private TextView acceptButton;
    private TextView rejectButton;

    /**
     * Row id read from the intent, or 0 when the extra is missing; 0 also goes into every
     * FinishEvent this activity posts.
     */
    private long orderId;

    /**
     * Sends a start-performing state packet for the server-side order number and closes the dialog
     * in both branches; if the row has not loaded yet, only a toast is shown before closing.
     */
    private ViewOnClickListener acceptButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if (order != null) {
                app.getClient().send(new OrderStatePacket(order.orderId, OrderStatePacket.STATE_START_PERFORMING));
            } else {
                Utils.makeToast(app, app.getString(R.string.order_not_found));
            }

            finish();
        }
    };

    /**
     * Обработчик кнопки отклонения заказа
     */
    private ViewOnClickListener rejectButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if (order != null) {
                // The cancel dialog is made non-cancelable so it can only be left through its own
                // choices; the reminder itself stays open underneath.
                CancelOrderDialogFragment.show(getSupportFragmentManager(), order.orderId).setCancelable(false);
            } else {
                Utils.makeToast(app, app.getString(R.string.order_not_found));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_order_reminder);

        orderView = (OrderView)findViewById(R.id.orderView);

        acceptButton = (TextView)findViewById(R.id.order_button_accept);
        acceptButton.setOnClickListener(acceptButtonClickListener);

        rejectButton = (TextView)findViewById(R.id.order_button_reject);
        rejectButton.setOnClickListener(rejectButtonClickListener);

        orderId = getIntent().getLongExtra(EXTRA_ID, 0);

        // initLoader reuses an existing loader with this id across configuration changes, so the
        // query is not rebuilt on rotation.
        getSupportLoaderManager().initLoader(LOADER_ORDER, null, this);
    }

    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        // Selects Order rows whose id column equals orderId; only the first row of the result is
        // used.
        return new OrdersLoader(this, new Select()
                .from(Order.class)
                .where("id = ?", orderId));
    }

    @Override
    public void onLoadFinished(Loader<List<Order>> loader, List<Order> data) {
        // An empty result means no row has this id, so the reminder closes.
        if (!data.isEmpty()) {
            order = data.get(0);
            // A canceled order closes the reminder; the view and button below are still updated
            // for it.
            if (order.status == Order.Status.CANCELED) {
                finish();
            }
            orderView.setOrder(order);

            // The reject button is hidden when OrderHelper reports that this order cannot be
            // cancelled.
            rejectButton.setVisibility(OrderHelper.canCancelOrder(order) ? View.VISIBLE : View.GONE);
        } else {
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Order>> loader) {}

    /**
     * The button handlers and the loader paths all close the activity through here, so each of
     * them posts the FinishEvent. It carries orderId so that only the runner for the same order
     * reacts.
     */
    @Override
    public void finish() {
        super.finish();

        app.getEventBus().post(new FinishEvent(orderId));
    }

    /**
     * Registers on the event bus in its constructor, so it receives events from creation on, even
     * before run is called.
     */
    public static class OrderRemindActivityRunner implements Runnable {
        private static final String TAG = OrderRemindActivityRunner.class.getSimpleName();

        private App app;
        private Order order;
        private final NotificationManager notificationManager;
        private final SoundManager soundManager;

        public OrderRemindActivityRunner(App app, Order order) {
            this.app = app;
            this.order = order;
            this.notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
            this.soundManager = app.getSoundManager();
            this.app.getEventBus().register(this);
        }

        /**
         * Plays the sound first, then opens the dialog, then posts the notification that can
         * reopen it.
         */
        @Override
        public void run() {
            soundManager.playPersonalOrderSound();

            startActivity();

            showNotification(order);
        }

        /**
         * Запуск активити для показа окна напоминания о заказе
         */
        public void startActivity() {
            Intent intent = new Intent(app, OrderReminderActivity.class);
            intent.putExtra(OrderReminderActivity.EXTRA_ID, order.getId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            app.startActivity(intent);
        }

        /**
         * Показ нотификации для заказа
         * @param order order
         */
        private void showNotification(Order order) {
            String title = order.address;

            Intent openIntent = new Intent(app, OrderReminderActivity.class);
            openIntent.putExtra(OrderReminderActivity.EXTRA_ID, order.getId());
            // Adding CLEAR_TASK to NEW_TASK makes the reminder the root of a fresh task when it is
            // opened from the notification.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The order id truncated to int is the request code, so each order gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one. For
            // example, id 42 gives request code 42 and notification id 42.
            PendingIntent pendingOpenIntent = PendingIntent.getActivity(app, order.getId().intValue(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(app.getString(R.string.reminder))
                .setTicker(title)
                .setContentText(title)
                .setSubText(app.getPreferences().getCompany().name)
                .setWhen(order.date.getTime())
                .setContentIntent(pendingOpenIntent)
                .build();

            // TAG together with the int id identifies this notification, and stop cancels it with
            // the same pair.
            notificationManager.notify(TAG, order.getId().intValue(), notification);
        }

        ///
        // Subscribers
        ///

        /**
         * Завершение показа окна с напоминанием о заказе
         * @param event FinishEvent
         */
        public void onEvent(FinishEvent event) {
            // The primitive id from the event is compared with the Long from getId, which is
            // unboxed; events for other orders are ignored.
            if (event.getOrderId() == order.getId()) {
                stop();
            }
        }

        /**
         * Останавливаем работу Runner-а
         */
        private void stop() {
            app.getEventBus().unregister(this);
            notificationManager.cancel(TAG, order.getId().intValue());

            soundManager.stop();
        }

        /**
         * Обработчик события остановки сервиса
         * @param event StopEvent
         */
        public void onEvent(MainService.StopEvent event) {
            stop();
        }

        /**
         * Обработчик изменения состояния соединения с сервером
         * @param event ConnectionStateEvent
         */
        public void onEvent(SocketEvents.ConnectionStateEvent event) {
            // Any connection state change, in either direction, ends the sound and the
            // notification, but it does not close a dialog that is already open.
            stop();
        }
    }

    /**
     * Событие закрытия окна напоминания о заказе
     */
    public static class FinishEvent {
        /**
         * Database row id of the order whose reminder was closed.
         */
        private long orderId;

        public FinishEvent(long orderId) {
            this.orderId = orderId;
        }

        public long getOrderId() {
            return orderId;
        }
    }
}
