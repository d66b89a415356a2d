/*
 * A long-running service that keeps the socket client connected and location updates running, and
 * holds a partial wake lock from creation until destruction. Each start command reopens the client
 * with the server address and port from preferences, and caches the company name used as the
 * notification subtext. Connection state and exception events from the app event bus swap one
 * foreground notification between a connecting and a connected variant, each built for both
 * channel-based and older Android versions. A StopEvent posted on the bus removes that
 * notification and stops the service. Bound clients reach the instance through LocalBinder.
 */
package com.cynorio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.Company;
import com.cynorio.location.LocationManager;
import com.cynorio.socket.Client;
import com.cynorio.socket.SocketEvents;

public class MainService extends Service {
    private static final String TAG = MainService.class.getSimpleName();
    /**
     * Every foreground notification uses this one id, so each startForeground call replaces the
     * previous one; on Android O it also serves as the channel id.
     */
    private static final int NOTIFICATION_ID = 1001;
    private final IBinder mBinder = new LocalBinder();
    private App app;
    private Client client;
    private LocationManager locationManager;
    private PowerManager.WakeLock mWakeLock;

    private String companyName;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "[onCreate]");
        this.app = (App) getApplication();
        this.client = app.getClient();
        this.locationManager = app.getLocationManager();

        app.getEventBus().registerSticky(this);
        locationManager.startUpdates();
        // The partial wake lock keeps the CPU running with the screen off until onDestroy releases
        // it.
        createWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start reconnects, including a restart after the system killed the service.
        connect();

        Company company = app.getPreferences().getCompany();
        // If no company is stored, the notifications get an empty subtext.
        companyName = company != null ? company.name : "";
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which runs connect again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "[onDestroy]");
        app.getEventBus().unregister(this);
        // Teardown follows onCreate in reverse: stop receiving events, stop location updates, then
        // release the wake lock.
        locationManager.stopUpdates();
        releaseWakeLock();
        super.onDestroy();
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void connect() {
        // Opens the client with the host and port from preferences; it runs on every start command
        // and is public for bound clients.
        client.open(app.getPreferences().getServerAddress(), app.getPreferences().getServerPort());
    }

    private void createWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();
    }

    public void onEventMainThread(SocketEvents.ConnectionStateEvent event) {
        // 3 - connecting, 4 - connected
        switch (event.state) {
            // States other than 3 and 4 fall through the switch and leave the current foreground
            // notification as it is.
            case 3:
                onConnecting();
                break;
            case 4:
                onConnected();
                break;
        }
    }

    private void onConnecting() {
        // Calling startForeground again with the same id updates the shown notification instead of
        // adding a second one.
        startForeground(NOTIFICATION_ID, getConnectingNotification());
    }

    private void onConnected() {
        startForeground(NOTIFICATION_ID, getConnectedNotification());
    }

    private Notification getConnectingNotification() {
        Notification notification;
        // Android O and later need a channel, so that path goes through a dedicated helper; older
        // versions use the builder without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = getConnectingNotificationAndroidO(String.valueOf(NOTIFICATION_ID), "My Background Service");
        } else {
            // Tapping the notification opens the app's launch activity; request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
            Intent launcherIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // setWhen is given a time, but setShowWhen(false) hides the timestamp.
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setTicker(getString(R.string.conecting_message))
                    .setContentText(getString(R.string.conecting_message))
                    .setSubText(companyName)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(false)
                    .build();
        }

        return notification;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification getConnectingNotificationAndroidO(String channelId, String channelName) {
        // Creating a channel again with an existing id adds no second channel, so calling this on
        // each state change keeps a single silent channel.
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert manager != null;
        manager.createNotificationChannel(chan);

        Intent launcherIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Only the O variant marks the notification as ongoing; the pre-O builder leaves that flag
        // unset.
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.conecting_message))
                .setContentText(getString(R.string.conecting_message))
                .setSubText(companyName)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false).build();

        return notification;
    }

    /**
     * Same as the connecting notification except for the connected text.
     */
    private Notification getConnectedNotification() {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = getConnectedNotificationAndroidO(String.valueOf(NOTIFICATION_ID), "My Background Service");
        } else {
            Intent launcherIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setTicker(getString(R.string.connected))
                    .setContentText(getString(R.string.connected))
                    .setSubText(companyName)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(false)
                    .build();

        }
        return notification;
    }

    /**
     * Uses the same channel id as the connecting helper, so both states share one channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification getConnectedNotificationAndroidO(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert manager != null;
        manager.createNotificationChannel(chan);

        Intent launcherIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.connected))
                .setContentText(getString(R.string.connected))
                .setSubText(companyName)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false).build();

        return notification;
    }

    public void onEventMainThread(SocketEvents.ExceptionEvent event) {
        // A socket exception reverts the foreground notification to the connecting text.
        startForeground(NOTIFICATION_ID, getConnectingNotification());
    }

    public void onEvent(StopEvent event) {
        stop();
    }

    private void stop() {
        // Removes the notification first and then stops; a client still bound keeps the service
        // alive until it unbinds.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Works only for callers in the same process, which cast the IBinder from onBind back to this
     * class.
     */
    public class LocalBinder extends Binder {
        public MainService getService() {
            // Return this instance of MainService so clients can call public methods
            return MainService.this;
        }
    }

    /**
     * Marker event with no fields; posting it on the bus stops the service.
     */
    public static class StopEvent {

    }
}
