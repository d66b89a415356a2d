/*
 * Shows an incoming order offer full screen and lets the driver accept it, with an optional
 * promised delivery time, reject it or close it. The order is loaded from the local database by
 * id. The driver's route to the client is requested to show distance and time, and a static map
 * image is loaded when the preference allows it. The nested TimerTask runner plays the sound,
 * posts the notification and posts countdown ticks on the event bus, and this screen relabels its
 * reject button from those ticks. When the screen finishes it posts FinishEvent, which stops the
 * runner for the same order.
 */
package com.cynorio.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.squareup.picasso.Picasso;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.DeliveryTime;
import com.cynorio.db.Order;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.RoadToClientRequest;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.handler.OrderHandler;
import com.cynorio.socket.packet.AbstractAcceptOrderPacket;
import com.cynorio.socket.packet.AcceptExchangeOrderPacket;
import com.cynorio.socket.packet.AcceptMultiTaxiOrderPacket;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.socket.packet.AcceptRbtOrderPacket;
import com.cynorio.socket.packet.AcceptUpUpOrderPacket;
import com.cynorio.socket.packet.CancelOrderPacket;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.ui.view.OrderView;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Format;
import com.cynorio.utils.Utils;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import org.osmdroid.bonuspack.routing.Road;

public class AcceptOrderActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<List<Order>>, HttpRequest.OnResponseListener<Road> {

    private static final int LOADER_ORDER = 2021;

    public static final String EXTRA_ID = "id_extra";

    /**
     * Maps each order source to the packet class whose (Integer, Integer) constructor acceptOrder
     * calls through reflection; a source with no entry here cannot be accepted.
     */
    private Map<Order.Source, Class<? extends AbstractAcceptOrderPacket>> acceptPackets = new HashMap<Order.Source, Class<? extends AbstractAcceptOrderPacket>>();
    {
        acceptPackets.put(Order.Source.OWN, AcceptOrderPacket.class);
        acceptPackets.put(Order.Source.UPUP, AcceptUpUpOrderPacket.class);
        acceptPackets.put(Order.Source.MULTI_TAXI, AcceptMultiTaxiOrderPacket.class);
        acceptPackets.put(Order.Source.RBT, AcceptRbtOrderPacket.class);
        acceptPackets.put(Order.Source.EXCHANGE, AcceptExchangeOrderPacket.class);

    }

    private ImageView mapImageView;
    private View mapInfoView;
    private TextView distanceToClientTextView;
    private TextView timeToClientTextView;

    private TextView acceptButton;
    private TextView rejectButton;

    private OrderView orderView;

    private long orderId;

    private Order order;

    private RoadToClientRequest roadToClientRequest;

    /**
     * Read once in onCreate; decides both the map view's visibility and whether onLoadFinished
     * loads a map image.
     */
    private boolean showMap;

    /**
     * NEW_TASK is needed because the activity is started from the application context rather than
     * from another activity.
     */
    public static void start(App app, long orderId) {
        Intent intent = new Intent(app, AcceptOrderActivity.class);
        intent.putExtra(EXTRA_ID, orderId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    /**
     * The plain accept button sends -1 as the delivery time, and the screen closes whether or not
     * the order was found.
     */
    private ViewOnClickListener acceptButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if (order != null) {
                acceptOrder(order, -1);
            } else {
                Utils.makeToast(app, app.getString(R.string.order_not_found));
            }

            finish();
        }
    };

    private ViewOnClickListener rejectButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if (order == null) {
                Utils.makeToast(app, app.getString(R.string.order_not_found));
                finish();
            } else {

                // Only orders of kind NONE are deleted locally and refused on the server; for any
                // other kind, such as a broadcast, the button only closes the screen.
                if (order.kind == Order.Kind.NONE) {
                    order.delete();
                    app.getClient().send(new CancelOrderPacket(order.orderId, CancelOrderPacket.REASON_DRIVER_REJECT));
                }

                finish();
            }
        }
    };

    /**
     * Builds the source-specific accept packet by reflection and sends it over the socket client.
     * If the source has no mapped class, get returns null and the resulting exception is caught
     * and printed like any reflection failure, so no packet is sent.
     */
    public void acceptOrder(Order order, Integer deliveryTime) {

        try {

            Constructor<? extends AbstractAcceptOrderPacket> constructor = acceptPackets.get(order.source).getConstructor(Integer.class, Integer.class);

            AbstractAcceptOrderPacket packet = constructor.newInstance(order.orderId, deliveryTime);

            app.getClient().send(packet);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_accept_order);

        orderView = (OrderView) findViewById(R.id.orderView);

        distanceToClientTextView = (TextView) findViewById(R.id.order_textView_distance_to_client);
        timeToClientTextView = (TextView) findViewById(R.id.order_textView_time_to_client);

        mapImageView = (ImageView) findViewById(R.id.order_imageView_map);
        mapInfoView = findViewById(R.id.order_layout_map_info);

        acceptButton = (TextView) findViewById(R.id.order_button_accept);
        acceptButton.setOnClickListener(acceptButtonClickListener);

        rejectButton = (TextView) findViewById(R.id.order_button_reject);
        rejectButton.setOnClickListener(rejectButtonClickListener);

        orderId = getIntent().getLongExtra(EXTRA_ID, 0);

        showMap = app.getPreferences().isAcceptOrderMapVisible();

        mapImageView.setVisibility(showMap ? View.VISIBLE : View.GONE);

        getSupportLoaderManager().initLoader(LOADER_ORDER, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (roadToClientRequest != null) {
            roadToClientRequest.setOnResponseListener(null);
        }
    }

    /**
     * Losing the connection closes the offer, because an answer could not reach the server anyway.
     */
    @Override
    public void showConnecting(boolean show) {
        if (show) {
            finish();
        }
    }

    /**
     * Every way out of this screen passes through here. It clears the broadcast flag so the next
     * offer can be shown, and it posts FinishEvent so the matching runner stops its sound and
     * removes its notification.
     */
    @Override
    public void finish() {
        super.finish();

        app.getPreferences().setBroadcastOrderNotificationIsActive(false);

        app.getEventBus().post(new FinishEvent(orderId));
    }

    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        return new OrdersLoader(this,
                new Select()
                        .from(Order.class)
                        .where("id = ?", orderId));
    }

    //Converting dp to pixel
    public int dpToPx(int dp) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return Math.round((px));
    }

    /**
     * Offers "arrive in N min" buttons only when the pickup is close. The list is sorted
     * ascending, so its last entry is the largest time. Example: largest time 20 and pickup 22
     * minutes away gives 20 + 5 = 25 > 22, so the buttons are shown; with pickup 30 minutes away,
     * 25 > 30 is false and the plain accept button stays. An empty list always gives false.
     */
    private boolean isNeedAddDeliveryTimeButtons(List<DeliveryTime> deliveryTimes, Order order) {
        if (deliveryTimes.size() > 0) {

            int maxDeliveryTime = deliveryTimes.get(deliveryTimes.size() - 1).time;

            // Integer division truncates to whole minutes, and the result is negative once the
            // pickup time has passed.
            int timeBeforePickupTimeMinutes = (int) ((order.date.getTime() - new Date().getTime()) / 60000);

            if ((maxDeliveryTime + 5) > timeBeforePickupTimeMinutes) {
                return true;
            }

        }
        return false;
    }

    private void initAcceptButtons() {

        // Sorted by time so that isNeedAddDeliveryTimeButtons can treat the last entry as the
        // maximum.
        List<DeliveryTime> deliveryTimes = new Select().from(DeliveryTime.class).orderBy("time").execute();

        if (isNeedAddDeliveryTimeButtons(deliveryTimes, this.order)) {

            //Скрываем кнопку Взять если есть кнопки Успею за...
            acceptButton.setVisibility(View.GONE);

            LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutDeliveryTimeButtons);

            // Clears buttons left from an earlier load, since a loader reload calls this again.
            ll.removeAllViews();

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(64), 2.1314276E9f);

            for (int i = 0; i < deliveryTimes.size(); i++) {

                final DeliveryTime deliveryTime = deliveryTimes.get(i);

                Button deliveryTimeButton = new Button(this);

                // A time of zero or less gets the "calculate on the roads" label instead of a
                // minute count, but the raw value is still sent as the delivery time.
                deliveryTimeButton.setText(deliveryTime.time > 0 ? String.format(getString(R.string.min), deliveryTime.time) : getString(R.string.calculate_on_the_roads));

                deliveryTimeButton.setTextColor(getResources().getColor(android.R.color.white));

                deliveryTimeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green));

                deliveryTimeButton.setBackgroundColor(Color.parseColor(deliveryTime.color));

                deliveryTimeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (order != null) {
                            acceptOrder(order, deliveryTime.time);
                        } else {
                            Utils.makeToast(app, app.getString(R.string.order_not_found));
                        }

                        finish();
                    }
                });

                ll.addView(deliveryTimeButton, lp);
            }

        } else {
            acceptButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Runs on first load and on every reload of the order row. A missing or cancelled order closes
     * the screen. While another broadcast offer is already shown (the preference flag is set), the
     * view is left unfilled.
     */
    @Override
    public void onLoadFinished(Loader<List<Order>> loader, List<Order> orders) {
        if (orders.isEmpty()) {
            finish();
        } else {
            order = orders.get(0);
            if (order.status == Order.Status.CANCELED) {
                finish();
            } else {
                if (!app.getPreferences().broadcastOrderNotificationIsActive()) {

                    // A broadcast order marks itself as the active one and turns reject into a
                    // blue close button, because rejecting a broadcast only dismisses it.
                    if (order.kind == Order.Kind.BROADCAST) {

                        //Set active notif
                        app.getPreferences().setBroadcastOrderNotificationIsActive(true);

                        rejectButton.setText(R.string.close);

                        rejectButton.setBackgroundResource(R.drawable.btn_blue);

                    }

                    orderView.setOrder(order);

                    initAcceptButtons();

                    requestDriverOrderDistance(order);

                    if (showMap) {
                        loadMap(order);
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Order>> loader) {
    }

    /**
     * Hides the distance panel until a new answer arrives and detaches the previous request's
     * listener, so a late answer to an earlier request cannot overwrite the panel.
     */
    private void requestDriverOrderDistance(Order order) {
        mapInfoView.setVisibility(View.GONE);

        Location driverLocation = app.getLocationManager().getLastLocation();

        if (roadToClientRequest != null) {
            roadToClientRequest.setOnResponseListener(null);
        }

        roadToClientRequest = new RoadToClientRequest(app, driverLocation, order);
        roadToClientRequest.setOnResponseListener(this);

        app.getRequestManager().execute(roadToClientRequest);
    }

    /**
     * buildMapUrl needs the view's real size. If the view has not been laid out yet (width +
     * height is 0), loading waits for the first global layout, and the listener removes itself so
     * the image loads only once.
     */
    private void loadMap(final Order order) {
        final Picasso picasso = Picasso.with(app);

        if (mapImageView.getWidth() + mapImageView.getHeight() > 0) {
            picasso
                    .load(buildMapUrl(order))
                    .placeholder(R.drawable.map_placeholder)
                    .into(mapImageView);
        } else {
            ViewTreeObserver vto = mapImageView.getViewTreeObserver();

            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = mapImageView.getViewTreeObserver();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }

                    String url = buildMapUrl(order);

                    picasso
                            .load(url)
                            .placeholder(R.drawable.map_placeholder)
                            .into(mapImageView);
                }
            });
        }
    }

    /**
     * Requests the map at 60% of the view size; a 500x300 view asks for 300x180. The map
     * preference is lowercased, with "OpenStreetMap" shortened to "osm", and appended to the base
     * URL. The point is written as longitude, then latitude.
     */
    private String buildMapUrl(Order order) {
        //масштаб 60%
        int width = (int) (mapImageView.getWidth() * 0.6);
        int height = (int) (mapImageView.getHeight() * 0.6);

        StringBuilder builder = new StringBuilder();

        builder.append(app.getString(R.string.staticmap_url));

        String mapName = app.getPreferences().getMap().replace("OpenStreetMap", "osm").toLowerCase();
        builder.append(mapName);

        builder.append("?point0=").append(order.lng).append(",").append(order.lat);

        builder.append("&width=").append(width);
        builder.append("&height=").append(height);

        return builder.toString();
    }

    /**
     * mDuration is taken as seconds and truncated to minutes, and the displayed time is that value
     * times 1.8. For example, 600 s gives 10 min, shown as 18. The panel appears only for a
     * positive distance.
     */
    @Override
    public void onResponse(Road road) {
        if (road != null) {
            double distance = road.mLength;
            int time = (int) (road.mDuration / 60);

            if (distance > 0) {
                distanceToClientTextView.setText(Format.formatDouble(distance, getString(R.string.distance_unit)));
                timeToClientTextView.setText(Format.formatDouble(time * 1.8, getString(R.string.minute_min)));
                mapInfoView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Failures are ignored, so the distance panel stays hidden.
     */
    @Override
    public void onException(Exception e) {
    }

    // Event Bus
    public void onEventMainThread(OrderHandler.OrderRejectTickEvent event) {
        if (event.getOrderId() == orderId) {
            rejectButton.setText(String.format(Locale.ENGLISH, "%s(%d)", order != null && order.kind == Order.Kind.BROADCAST ? getString(R.string.close) : getString(R.string.reject), event.getCounter()));

            if (event.getCounter() <= 0) {
                if (!isFinishing()) {
                    finish();
                }
            }
        }
    }

    /**
     * Back is ignored for non-broadcast orders and while the order has not loaded, so the driver
     * must accept or reject explicitly.
     */
    @Override
    public void onBackPressed() {
        //Запрещаем назад при экране персонального заказа
        if (order != null && order.kind == Order.Kind.BROADCAST) {
            super.onBackPressed();
        }
    }

    /**
     * Counts down the answer window for one order, one tick per timer run. It registers itself on
     * the event bus when constructed and unregisters in cancel, which a connection change, a
     * service stop, this order's FinishEvent or the timeout can trigger.
     */
    public static class AcceptOrderActivityRunner extends TimerTask {

        private static final String TAG = AcceptOrderActivityRunner.class.getSimpleName();

        private final NotificationManager notificationManager;

        private final SoundManager soundManager;

        private final int acceptTimeout;

        private int counter;

        private App app;

        private Order order;

        private boolean cancelled;

        public AcceptOrderActivityRunner(App app, Order order) {
            this.app = app;
            this.order = order;

            notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

            soundManager = app.getSoundManager();

            acceptTimeout = app.getPreferences().getApplyOrderTimeout();

            counter = acceptTimeout;

            app.getEventBus().register(this);
        }

        /**
         * Same setup as the other constructor, except that the timeout comes from the caller
         * instead of the preferences.
         */
        public AcceptOrderActivityRunner(App app, Order order, int acceptOrderTimeout) {
            this.app = app;
            this.order = order;

            notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

            soundManager = app.getSoundManager();

            acceptTimeout = acceptOrderTimeout;

            counter = acceptTimeout;

            app.getEventBus().register(this);
        }

        public int getCounter() {
            return counter;
        }

        /**
         * Any connection state change ends the countdown, whatever the new state is.
         */
        public void onEvent(SocketEvents.ConnectionStateEvent event) {
            cancel();
        }

        @Override
        public synchronized boolean cancel() {
            cancelled = true;
            app.getEventBus().unregister(this);

            notificationManager.cancel(TAG, order.getId().intValue());

            soundManager.stop();

            counter = 0;

            return super.cancel();
        }

        @Override
        public synchronized void run() {
            if (cancelled) {
                return; // a run that the timer had begun as the offer was rejected or accepted
            }
            // Only the first run finds counter equal to the timeout, so the sound and notification
            // start once. Example with timeout 10: ticks carry 10, 9, ... 0, and after posting 0
            // the counter becomes -1.
            if (counter == acceptTimeout) {
                playSound();

                showNotification(order);
            }

            app.getEventBus().post(new OrderHandler.OrderRejectTickEvent(order.getId(), counter--));

            // At -1 a non-broadcast order is deleted and refused with the timeout reason. A
            // broadcast order is not cancelled here, so its ticks keep going below zero until
            // something else cancels the task; the screen closes on the first tick at or below
            // zero either way.
            if (counter == -1) {
                if (order.kind != Order.Kind.BROADCAST) {

                    order.delete();

                    app.getClient().send(new CancelOrderPacket(order.orderId, CancelOrderPacket.REASON_TIMEOUT_REJECT));

                    cancel();
                }
            }
        }

        private void playSound() {
            soundManager.playPersonalOrderSound();
        }

        private void showNotification(Order order) {
            String title = order.address;

            Intent openIntent = new Intent(app, AcceptOrderActivity.class);
            openIntent.putExtra(EXTRA_ID, order.getId());
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Using the order id as the request code keeps offers for different orders as separate
            // pending intents, and UPDATE_CURRENT refreshes the extras when the same order is
            // shown again.
            PendingIntent pendingOpenIntent = PendingIntent.getActivity(app,
                    order.getId().intValue(),
                    openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(app)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(app.getString(R.string.order))
                    .setTicker(title)
                    .setContentText(title)
                    .setSubText(app.getPreferences().getCompany().name)
                    .setWhen(order.date.getTime())
                    .setContentIntent(pendingOpenIntent)
                    .build();

            notificationManager.notify(TAG, order.getId().intValue(), notification);
        }

        // Event Bus
        public void onEvent(MainService.StopEvent event) {
            cancel();
        }

        /**
         * The id comparison means that closing one order's screen leaves the countdowns of other
         * orders running.
         */
        public void onEvent(FinishEvent event) {
            if (event.getOrderId() == order.getId()) {
                cancel();
            }
        }

    }

    /**
     * Posted by AcceptOrderActivity.finish with the database id of the order that was shown.
     */
    public static class FinishEvent {
        private long orderId;

        public FinishEvent(long id) {
            this.orderId = id;
        }

        public long getOrderId() {
            return orderId;
        }
    }

}
