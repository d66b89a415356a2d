/*
 * Asks the user whether to install a new app version described by an AppConfig, and provides a
 * runner that raises this prompt. UpdateAvailableActivityRunner opens the activity with the config
 * as a Parcelable extra, plays a notification sound and posts a notification that reopens it. The
 * runner listens on the event bus until the activity's FinishEvent or the service's StopEvent,
 * then cancels the notification and the sound. In the activity, accepting downloads the update
 * from config.appUrl and exits the app. Declining exits only when the update is required;
 * otherwise it starts MainService.
 */
package com.cynorio.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.AppConfig;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

/**
 * The Activity that asks the user if he wants to install new version of application
 */
public class UpdateAvailableActivity extends BaseDialogActivity {
	/**
	 * Private key, so within this document only this class and its nested runner build intents
	 * carrying the config.
	 */
	private static final String CONFIG_EXTRA = "config_extra";

	private AppConfig config;

	private Button cancelButton;
	private Button okButton;

    /**
     * With requireUpdate set, declining exits through LaunchActivity.exit; otherwise the app goes
     * on by starting MainService. The dialog closes in both cases.
     */
    private ViewOnClickListener cancelButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if (config.requireUpdate) {
                LaunchActivity.exit(UpdateAvailableActivity.this);
            } else {
				app.startService(new Intent(app, MainService.class));
            }

            finish();
        }
    };

    private ViewOnClickListener okButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            Utils.downloadUpdate(app, config.appUrl);

            LaunchActivity.exit(UpdateAvailableActivity.this);
            finish();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_update_available);

		// config is read without a null check and used below, so every launch has to supply this
		// extra.
		config = getIntent().getParcelableExtra(CONFIG_EXTRA);

		setTitle(getString(R.string.update_available));

		cancelButton = (Button)findViewById(R.id.update_button_cancel);
        cancelButton.setOnClickListener(cancelButtonClickListener);

		okButton = (Button) findViewById(R.id.update_button_ok);
		okButton.setOnClickListener(okButtonClickListener);

		TextView messageTextView = (TextView)findViewById(R.id.update_textView_message);
		TextView whatsNewTextView = (TextView)findViewById(R.id.update_textView_whats_new);

		// The required-update message is made visible only here, when requireUpdate is true.
		if (config.requireUpdate) {
			messageTextView.setVisibility(View.VISIBLE);
		}

		String releaseNotes = config.releaseNotes;
		// The release notes and their label are shown only for non-empty text; TextUtils.isEmpty
		// also treats null as empty.
		if (!TextUtils.isEmpty(releaseNotes)) {
			whatsNewTextView.setText(releaseNotes);
			whatsNewTextView.setVisibility(View.VISIBLE);

			findViewById(R.id.update_textView_whats_new_label).setVisibility(View.VISIBLE);
		}
	}

    /**
     * Every close posts a FinishEvent, which makes the runner cancel its notification and stop the
     * sound.
     */
    @Override
    public void finish() {
        super.finish();

        app.getEventBus().post(new FinishEvent());
    }

    /**
     * Carries no data, so any instance stops every registered update runner.
     */
    public static class FinishEvent {
    }

	public static class UpdateAvailableActivityRunner implements Runnable {
		private static final String TAG = UpdateAvailableActivityRunner.class.getSimpleName();

		private App app;
		private AppConfig config;
		private final NotificationManager notificationManager;
		private final SoundManager soundManager;

		public UpdateAvailableActivityRunner (App app, AppConfig config) {
			this.app = app;
			this.config = config;
			this.notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
			this.soundManager = app.getSoundManager();
			this.app.getEventBus().register(this);
		}

		@Override
		public void run() {
			startActivity();

			soundManager.playNotificationSound(60);

			showNotification();
		}

		/**
		 * Display update activity
		 */
		public void startActivity() {
			Intent intent = new Intent(app, UpdateAvailableActivity.class);
			intent.putExtra(UpdateAvailableActivity.CONFIG_EXTRA, config);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			app.startActivity(intent);
		}

		/**
		 * Показ нотификации о доступном обновлении
		 */
		private void showNotification() {
			String title = app.getString(R.string.update_available);
			String content = String.format("%s %s", title, app.getString(R.string.app_name));

			Intent openIntent = new Intent(app, UpdateAvailableActivity.class);
			openIntent.putExtra(UpdateAvailableActivity.CONFIG_EXTRA, config);
			openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			// The request code and the notification id are both fixed at 0. A later prompt
			// therefore reuses the same PendingIntent, with its extras refreshed by
			// FLAG_UPDATE_CURRENT, and replaces the earlier notification.
			PendingIntent pendingOpenIntent = PendingIntent.getActivity(app, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = new NotificationCompat.Builder(app)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(title)
					.setTicker(title)
					.setContentText(content)
					.setSubText(app.getPreferences().getCompany().name)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(pendingOpenIntent)
					.build();

			notificationManager.notify(TAG, 0, notification);
		}

		///
		// Subscribers
		///

		/**
		 * Event of finishing update activity
		 * @param event FinishEvent
		 */
		public void onEvent(FinishEvent event) {
			stop();
		}

		/**
		 * Stoping runner work
		 */
		private void stop() {
			// Cancels with the same TAG and id 0 that showNotification used.
			app.getEventBus().unregister(this);
			notificationManager.cancel(TAG, 0);

			soundManager.stop();
		}

		/**
		 * Событие остановки сервиса
		 * @param event StopEvent
		 */
		public void onEvent(MainService.StopEvent event) {
			stop();
		}
	}
}
