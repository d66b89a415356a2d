/*
 * Shows an alert dialog when another driver is reported in danger, and keeps a matching
 * notification and sound running until the dialog closes or that driver's status arrives.
 * DriverInDangerActivityRunner is built with the driver data and, in its constructor, subscribes
 * to the app event bus and to the driver status broadcast. Its run method then opens the dialog,
 * posts a notification keyed by driver id and starts the sound. The dialog also listens for the
 * status broadcast, and it posts FinishEvent from finish. The runner matches that event by driver
 * id to cancel its notification, stop the sound and drop its registrations, while
 * MainService.StopEvent stops it for any driver.
 */
package com.cynorio.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.socket.data.DriverInDangerData;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

import java.util.Locale;

public class DriverInDangerActivity extends BaseDialogActivity {

    /**
     * Intent extra key for the parcelable DriverInDangerData; the runner's direct launch and its
     * notification intent both set it, and onCreate reads it.
     */
    public static final String DRIVER_EXTRA = "driver_extra";

    private TextView textView;
    private Button helpButton;
    private Button cancelButton;

    /**
     * Driver this dialog is about; its driverId is what the status receiver and FinishEvent are
     * matched against.
     */
    private DriverInDangerData driverData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_in_danger);

        // Precondition: the intent must carry DRIVER_EXTRA, because the text, the title and both
        // listeners dereference driverData without a null check.
        driverData = getIntent().getParcelableExtra(DRIVER_EXTRA);

        textView = (TextView) findViewById(R.id.danger_textView);
        textView.setText(String.format("%s\n%s", driverData.driverName, driverData.driverCar));

        cancelButton = (Button) findViewById(R.id.danger_button_cancel);
        cancelButton.setOnClickListener(cancelButtonClickListener);

        helpButton = (Button) findViewById(R.id.danger_button_help);
        helpButton.setOnClickListener(helpButtonClickListener);

        // Title is the driver id followed by the localized suffix, e.g. id 17 gives "17 " plus the
        // call_sign_in_danger string; Locale.ENGLISH keeps the digits Western whatever the device
        // locale.
        setTitle(String.format(Locale.ENGLISH, "%d %s", driverData.driverId, getString(R.string.call_sign_in_danger)));

        // Registered here and unregistered in onDestroy, so the receiver is active from creation
        // until destruction.
        registerDriverStatusBroadcastReceiver();
    }

    /**
     * Opens the follow screen for this driver and closes the dialog; finish also posts
     * FinishEvent, which ends the runner's notification and sound.
     */
    private ViewOnClickListener helpButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {

            DriverFollowActivity.start(DriverInDangerActivity.this, driverData);
            finish();
        }
    };

    private ViewOnClickListener cancelButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            finish();
        }
    };

    /**
     * Closes the dialog once a status broadcast arrives for this driver; a broadcast without the
     * extra reads as -1, and any other id is ignored.
     */
    private BroadcastReceiver driverStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final int id = intent.getIntExtra("extra_driver_id", -1);
            if (id == driverData.driverId) {
                Utils.makeToast(DriverInDangerActivity.this, driverData.driverId + getString(R.string.driver_out_of_danger));
                finish();
            }
        }
    };

    private void registerDriverStatusBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_received_driver_status");
        registerReceiver(driverStatusBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(driverStatusBroadcastReceiver);
    }

    /**
     * The buttons and the status receiver close the dialog through here, so each of them posts
     * FinishEvent for the runner to match by driver id.
     */
    @Override
    public void finish() {
        super.finish();
        app.getEventBus().post(new FinishEvent(driverData));
    }


    /**
     * Bus message that tells the runner which driver's alert was closed; the runner compares only
     * its driverId.
     */
    public static class FinishEvent {
        private DriverInDangerData driverData;

        public FinishEvent(DriverInDangerData driverData) {
            this.driverData = driverData;
        }

        public DriverInDangerData getDriverData() {
            return driverData;
        }
    }

    /**
     * Raises the alert for one driver; the constructor already subscribes to the bus and the
     * broadcast, and only stop releases them.
     */
    public static class DriverInDangerActivityRunner implements Runnable {

        private static final String TAG = DriverInDangerActivityRunner.class.getSimpleName();

        private App app;
        private DriverInDangerData driverData;

        private final NotificationManager notificationManager;
        private final SoundManager soundManager;

        public DriverInDangerActivityRunner(App app, DriverInDangerData driverData) {
            this.app = app;
            this.driverData = driverData;
            this.notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            this.soundManager = app.getSoundManager();

            app.getEventBus().register(this);
            registerDriverStatusBroadcastReceiver();
        }

        /**
         * Stops the alert when a status broadcast for this driver reaches the application context,
         * even if the dialog is not showing.
         */
        private BroadcastReceiver driverStatusBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final int id = intent.getIntExtra("extra_driver_id", -1);
                if (id == driverData.driverId) {
                    stop();
                }
            }
        };

        private void registerDriverStatusBroadcastReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_received_driver_status");
            app.registerReceiver(driverStatusBroadcastReceiver, filter);
        }

        /**
         * Raises all three alert channels together; stop undoes the notification and the sound.
         */
        @Override
        public void run() {
            startActivity();
            showNotification();
            soundManager.playNotificationSound(60);
        }

        public void startActivity() {
            Intent intent = new Intent(app, DriverInDangerActivity.class);
            intent.putExtra(DriverInDangerActivity.DRIVER_EXTRA, driverData);
            // NEW_TASK is needed because the launch comes from the application context rather than
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            app.startActivity(intent);
        }

        private void showNotification() {

            String ticker;
            String message;

            ticker = String.format(Locale.ENGLISH, "%d %s", driverData.driverId, app.getString(R.string.call_sign_in_danger));
            message = app.getString(R.string.driver_in_danger);

            Intent on = new Intent(app, DriverInDangerActivity.class);
            on.putExtra(DriverInDangerActivity.DRIVER_EXTRA, driverData);
            // Tapping the notification opens the dialog in a fresh task and clears whatever that
            // task held.
            on.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code is the driver id, so alerts for different drivers get separate
            // pending intents, while a repeat alert for the same driver replaces the extras of the
            // existing one.
            PendingIntent pendingOpenIntent = PendingIntent.getActivity(app, driverData.driverId, on, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(message)
                    .setTicker(message)
                    .setContentText(ticker)
                    .setSubText(app.getPreferences().getCompany().name)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingOpenIntent)
                    .build();

            // Tag plus driver id identify this notification, and stop cancels with the same pair.
            notificationManager.notify(TAG, driverData.driverId, notification);

        }


        /**
         * Called by the event bus whenever a dialog closes; alerts for other drivers ignore the
         * event.
         */
        public void onEvent(FinishEvent event) {
            if (event.getDriverData().driverId == driverData.driverId) {
                stop();
            }
        }

        /**
         * Releases what the constructor and run set up: the bus subscription, the notification,
         * the sound and the broadcast receiver.
         */
        private void stop() {
            app.getEventBus().unregister(this);
            notificationManager.cancel(TAG, driverData.driverId);
            soundManager.stop();
            app.unregisterReceiver(driverStatusBroadcastReceiver);
        }


        /**
         * Service shutdown stops the alert with no driver id check.
         */
        public void onEvent(MainService.StopEvent event) {
            stop();
        }

    }

}
