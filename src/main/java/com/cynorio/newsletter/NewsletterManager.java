/*
 * scheduleAlarm sets an inexact repeating alarm whose broadcast goes to NewsletterAlarmReceiver.
 * fetchNewsletters, when logged in, sends one NewslettersRequest through the app's request manager
 * and shows a notification for each returned newsletter whose id is not in the read set.
 * newsletterRead adds the id to a string set in a private preferences file and cancels the
 * notification. Notifications are tagged with TAG and keyed by the newsletter id, so notify and
 * cancel address the same one.
 */
package com.cynorio.newsletter;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.NewslettersRequest;
import com.cynorio.json.Company;
import com.cynorio.json.Newsletter;
import com.cynorio.json.Response;
import com.cynorio.receiver.NewsletterAlarmReceiver;
import com.cynorio.ui.activity.NewslettersActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Fetches the newsletters now and then (an alarm wakes NewsletterAlarmReceiver), notifies the
 * driver of the ones he has not read, and remembers which ones he read.
 */
public class NewsletterManager {

    private static final String TAG = NewsletterManager.class.getSimpleName();

    private static final String PREFERENCES_NAME = "newsletters";
    /**
     * Read ids are kept as strings in a string set, since SharedPreferences has no int set.
     */
    private static final String KEY_READ_IDS = "read_ids";
    private static final String CHANNEL_ID = "newsletters";
    private static final long FETCH_INTERVAL = AlarmManager.INTERVAL_HOUR;
    /**
     * One minute until the first alarm; later alarms come about every hour, inexactly.
     */
    private static final long FIRST_FETCH_DELAY = 60 * 1000;

    private final App app;
    private final SharedPreferences preferences;
    private final NotificationManager notificationManager;
    /**
     * The request in flight, kept so a newer fetch can detach the older one's listener.
     */
    private NewslettersRequest request;

    public NewsletterManager(App app) {
        this.app = app;
        this.preferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Asks the web API for the newsletters and notifies the unread ones.
     */
    public void fetchNewsletters() {
        // Without a login or web server address there is nothing to ask, so no request is made.
        if (TextUtils.isEmpty(app.getPreferences().getLogin())
                || TextUtils.isEmpty(app.getPreferences().getWebServer())) {
            Log.d(TAG, "Not logged in, no newsletters to fetch");
            return;
        }

        // Detaching the previous request's listener means only the newest fetch can raise
        // notifications, even if an older one still answers.
        if (request != null) {
            request.setOnResponseListener(null);
        }
        request = new NewslettersRequest(app, 0);
        request.setOnResponseListener(new HttpRequest.OnResponseListener<Response<Newsletter>>() {
            @Override
            public void onResponse(Response<Newsletter> response) {
                if (response != null && response.objects != null) {
                    for (Newsletter newsletter : response.objects) {
                        // Null items and read ones are skipped; an unread newsletter fetched again
                        // is notified under the same tag and id, replacing its notification rather
                        // than adding one.
                        if (newsletter != null && !isRead(newsletter)) {
                            showNotification(newsletter);
                        }
                    }
                }
            }

            @Override
            public void onException(Exception e) {
                Log.w(TAG, "fetchNewsletters", e);
            }
        });
        app.getRequestManager().execute(request);
    }

    /**
     * Marks the newsletter read and takes its notification away.
     */
    public synchronized void newsletterRead(Newsletter newsletter) {
        // The stored set is copied before adding, because the instance getStringSet returns must
        // not be modified; synchronized so two marks at once do not lose an id.
        Set<String> readIds = new HashSet<>(preferences.getStringSet(KEY_READ_IDS, new HashSet<String>()));
        readIds.add(String.valueOf(newsletter.id));
        preferences.edit().putStringSet(KEY_READ_IDS, readIds).apply();
        if (notificationManager != null) {
            notificationManager.cancel(TAG, newsletter.id);
        }
    }

    /**
     * Fetches the newsletters every hour, starting a minute from now.
     */
    public void scheduleAlarm() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(app, NewsletterAlarmReceiver.class);
        // Request code 0 and the same Intent give the same PendingIntent each time, so calling
        // scheduleAlarm again replaces the alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 0, intent, getPendingIntentFlags());
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + FIRST_FETCH_DELAY, FETCH_INTERVAL, pendingIntent);
    }

    private synchronized boolean isRead(Newsletter newsletter) {
        Set<String> readIds = preferences.getStringSet(KEY_READ_IDS, null);
        return readIds != null && readIds.contains(String.valueOf(newsletter.id));
    }

    private void showNotification(Newsletter newsletter) {
        if (notificationManager == null) {
            return;
        }
        // From API level O a notification needs its channel to exist first; creating an existing
        // channel again leaves it in place.
        createChannel();

        Intent intent = new Intent(app, NewslettersActivity.class);
        intent.setAction(NewslettersActivity.ACTION_NEWSLETTER_OPEN);
        intent.putExtra(NewslettersActivity.EXTRA_NEWSLETTER, newsletter);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The newsletter id is the request code, so each newsletter gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes its extra instead of sharing one across notifications.
        PendingIntent contentIntent = PendingIntent.getActivity(app, newsletter.id, intent, getPendingIntentFlags());

        // An empty title falls back to the generic newsletter string.
        String title = TextUtils.isEmpty(newsletter.title) ? app.getString(R.string.newsletter) : newsletter.title;
        Company company = app.getPreferences().getCompany();

        // setWhen shows the newsletter's own date, or now if it has none; tapping opens
        // NewslettersActivity with the newsletter as a Parcelable extra and removes the
        // notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(newsletter.text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setWhen(newsletter.date != null ? newsletter.date.getTime() : System.currentTimeMillis());
        if (company != null) {
            builder.setSubText(company.name);
        }
        Notification notification = builder.build();

        notificationManager.notify(TAG, newsletter.id, notification);
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    app.getString(R.string.newsletter), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static int getPendingIntentFlags() {
        // FLAG_IMMUTABLE exists only from API level M, so older versions get FLAG_UPDATE_CURRENT
        // alone.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
