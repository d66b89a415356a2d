/*
 * Shows a driver notice in a dialog-style activity and, through the nested runner, also rings and
 * posts a status bar entry for it. The runner derives an id from the title and message, registers
 * itself on the app's event bus, and run() opens the activity, starts the sound and posts the
 * entry. When the activity finishes it posts a FinishEvent with the same id, and the runner whose
 * id matches stops: it unregisters, cancels the entry and stops the sound. A runner also stops on
 * MainService.StopEvent, whatever its id.
 */
package com.cynorio.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.ui.view.ViewOnClickListener;

/**
 * Shows a notice to the driver (a title and a message) over whatever is on screen,
 * until the driver confirms it.
 */
public class NotificationActivity extends BaseDialogActivity {

    /**
     * Extra keys written by the runner's createIntent and read back in onCreate.
     */
    public static final String TITLE_EXTRA = "title_extra";
    public static final String MESSAGE_EXTRA = "message_extra";

    /**
     * Kept so that finish() can rebuild the id the runner computed from the same texts.
     */
    private String title;
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since window features have to be set before any content
        // is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification);

        // A missing extra gives null; the text view then shows nothing, and getNotificationId
        // still works because String.valueOf turns null into "null".
        title = getIntent().getStringExtra(TITLE_EXTRA);
        message = getIntent().getStringExtra(MESSAGE_EXTRA);

        TextView titleTextView = (TextView) findViewById(R.id.notification_textView_title);
        titleTextView.setText(title);

        TextView messageTextView = (TextView) findViewById(R.id.notification_textView_message);
        messageTextView.setText(message);

        Button okButton = (Button) findViewById(R.id.notification_button_ok);
        okButton.setOnClickListener(okButtonClickListener);
    }

    /**
     * Every call to finish(), the OK button's included, posts the event that lets the matching
     * runner silence the sound and remove the status bar entry.
     */
    @Override
    public void finish() {
        super.finish();
        app.getEventBus().post(new FinishEvent(getNotificationId(title, message)));
    }

    /**
     * The button only closes the screen; all cleanup is triggered from finish().
     */
    private ViewOnClickListener okButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            finish();
        }
    };

    /**
     * Combines both hashes with int wraparound; for example title "A" (hash 65) and message "B"
     * (hash 66) give 65 * 31 + 66 = 2081, so notices with the same texts share one id.
     */
    static int getNotificationId(String title, String message) {
        return String.valueOf(title).hashCode() * 31 + String.valueOf(message).hashCode();
    }

    /**
     * Opens the notice, rings and puts it in the status bar; the sound and the status bar
     * entry go when the driver closes the notice, or after {@code soundDuration} seconds
     * for the sound.
     */
    public static class NotificationActivityRunner implements Runnable {

        /**
         * Also the tag of the status bar entry: notify and cancel both use this tag together with
         * notificationId.
         */
        private static final String TAG = NotificationActivityRunner.class.getSimpleName();
        private static final int DEFAULT_SOUND_DURATION = 60;

        private final App app;
        private final String title;
        private final String message;
        private final int soundDuration;
        private final int notificationId;

        private final NotificationManager notificationManager;
        private final SoundManager soundManager;

        public NotificationActivityRunner(App app, String title, String message) {
            this(app, title, message, DEFAULT_SOUND_DURATION);
        }

        /**
         * The id is fixed here from the texts, and registration happens at once, so the runner can
         * react to events even before run() is called.
         */
        public NotificationActivityRunner(App app, String title, String message, int soundDuration) {
            this.app = app;
            this.title = title;
            this.message = message;
            this.soundDuration = soundDuration;
            this.notificationId = getNotificationId(title, message);
            this.notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            this.soundManager = app.getSoundManager();

            // Stays registered until stop() is reached through one of the onEvent handlers.
            app.getEventBus().register(this);
        }

        @Override
        public void run() {
            // The activity is opened first, then the sound starts for soundDuration, then the
            // status bar entry is posted.
            startActivity();
            soundManager.playNotificationSound(soundDuration);
            showNotification();
        }

        public void startActivity() {
            // The application is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start an
            // activity from it.
            app.startActivity(createIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        /**
         * Shared by the direct start and the status bar entry, so both open the notice with the
         * same extras.
         */
        private Intent createIntent() {
            Intent intent = new Intent(app, NotificationActivity.class);
            intent.putExtra(TITLE_EXTRA, title);
            intent.putExtra(MESSAGE_EXTRA, message);
            return intent;
        }

        private void showNotification() {
            Intent on = createIntent();
            // setFlags replaces the flags; NEW_TASK with CLEAR_TASK makes a tap on the entry open
            // the notice in a fresh task.
            on.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Using notificationId as request code keeps pending intents of different notices
            // apart, since extras alone do not tell them apart; FLAG_UPDATE_CURRENT refreshes the
            // extras of one already made with the same code.
            PendingIntent pendingOpenIntent = PendingIntent.getActivity(app, notificationId, on, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setTicker(message)
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingOpenIntent)
                    .build();

            // Tag and id together name the entry that stop() later cancels.
            notificationManager.notify(TAG, notificationId, notification);
        }

        /**
         * Only the runner built for the same texts reacts, so other notices that are still open
         * keep ringing.
         */
        public void onEvent(FinishEvent event) {
            if (event.getId() == notificationId) {
                stop();
            }
        }

        public void onEvent(MainService.StopEvent event) {
            stop();
        }

        /**
         * Unregisters first, so no later event reaches this runner again.
         */
        private void stop() {
            app.getEventBus().unregister(this);
            notificationManager.cancel(TAG, notificationId);
            soundManager.stop();
        }
    }

    /**
     * Carries the id that getNotificationId gives for the closed activity's title and message.
     */
    public static class FinishEvent {
        private int id;

        public FinishEvent(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
