/*
 * Shows an incoming text message as a dialog with reply, chat and OK actions, paired with a
 * notification and a sound raised by MessageActivityRunner. The runner subscribes to the event bus
 * in its constructor; run then opens the dialog, starts the sound and posts a notification keyed
 * by the message's hash code. Each button posts FinishEvent with the message text, which the
 * runner matches by string equality to cancel the notification, stop the sound and unsubscribe.
 * Replying keeps the dialog open until the input dialog reports its dismissal with the same hash
 * id, and MainService.StopEvent stops the runner with no check.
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
import android.widget.Button;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.ui.fragment.dialog.MessageInputDialogFragment;
import com.cynorio.ui.view.ViewOnClickListener;

public class InboundMessageActivity extends BaseDialogActivity {


    /**
     * Intent extra key for the message text; the direct launch and the notification intent both
     * set it.
     */
    public static final String MESSAGE_EXTRA = "message_extra";

    private TextView messageTextView;
    private Button replyButton;
    private Button chatButton;
    private Button okButton;

    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbound_message);

        // The listeners call hashCode on this text, so the extra must be present.
        message = getIntent().getStringExtra(MESSAGE_EXTRA);

        replyButton = (Button) findViewById(R.id.message_button_reply);
        replyButton.setOnClickListener(replyButtonClickListener);

        chatButton = (Button) findViewById(R.id.message_button_chat);
        chatButton.setOnClickListener(chatButtonClickListener);

        okButton = (Button) findViewById(R.id.message_button_ok);
        okButton.setOnClickListener(okButtonClickListener);

        messageTextView = (TextView) findViewById(R.id.message_textView_message);
        messageTextView.setText(message);

    }

    private ViewOnClickListener replyButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            // The message hash doubles as the input dialog's id so that its DismissEvent can be
            // matched back here; the runner is stopped now, while this dialog waits for that event
            // before closing.
            MessageInputDialogFragment.show(InboundMessageActivity.this, message.hashCode());
            app.getEventBus().post(new FinishEvent(message));
        }
    };

    private ViewOnClickListener chatButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            ChatActivity.start(InboundMessageActivity.this);
            finish();
            app.getEventBus().post(new FinishEvent(message));
        }
    };

    private ViewOnClickListener okButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            finish();
            app.getEventBus().post(new FinishEvent(message));
        }
    };

    /**
     * Closes this dialog only when the dismissed input dialog carries this message's hash;
     * DismissEvents from other dialogs are ignored.
     */
    public void onEventMainThread(MessageInputDialogFragment.DismissEvent event) {
        if (event.getId() == message.hashCode()) {
            finish();
        }
    }

    /**
     * Raises the alert for one message text; construct it before any FinishEvent for that text can
     * be posted, because it subscribes to the bus only in the constructor.
     */
    public static class MessageActivityRunner implements Runnable {

        private static final String TAG = MessageActivityRunner.class.getSimpleName();

        private App app;
        private String text;

        private final NotificationManager notificationManager;
        private final SoundManager soundManager;

        public MessageActivityRunner(App app, String text) {
            this.app = app;
            this.text = text;
            this.notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            this.soundManager = app.getSoundManager();

            app.getEventBus().register(this);
        }

        @Override
        public void run() {
            startActivity();
            soundManager.playNotificationSound(60);
            showNotification(text);
        }

        public void startActivity() {
            Intent intent = new Intent(app, InboundMessageActivity.class);
            intent.putExtra(InboundMessageActivity.MESSAGE_EXTRA, text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            app.startActivity(intent);
        }

        private void showNotification(String message) {

            String ticker;

            ticker = message;

            Intent on = new Intent(app, InboundMessageActivity.class);
            on.putExtra(InboundMessageActivity.MESSAGE_EXTRA, message);
            on.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code and the notification id are both the text's hash code, so two
            // identical messages share one pending intent and one notification, and the later one
            // replaces the earlier one's extras and content.
            PendingIntent pendingOpenIntent = PendingIntent.getActivity(app, message.hashCode(), on, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(app.getString(R.string.inbound_message))
                    .setTicker(ticker)
                    .setContentText(ticker)
                    .setSubText(app.getPreferences().getCompany().name)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingOpenIntent)
                    .build();

            // stop cancels with the same tag and text.hashCode(), which equals message.hashCode()
            // here because run passes text.
            notificationManager.notify(TAG, message.hashCode(), notification);

        }

        /**
         * Matches by text content rather than by object, so any dialog showing an equal message
         * stops this runner.
         */
        public void onEvent(FinishEvent event) {
            if (event.getText().equals(text)) {
                stop();
            }
        }

        /**
         * Undoes run: the bus subscription, the notification and the sound.
         */
        private void stop() {
            app.getEventBus().unregister(this);
            notificationManager.cancel(TAG, text.hashCode());
            soundManager.stop();
        }

        public void onEvent(MainService.StopEvent event) {
            stop();
        }

    }

    /**
     * Bus message carrying the closed dialog's text.
     */
    public static class FinishEvent {
        private String text;

        public FinishEvent(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

}
