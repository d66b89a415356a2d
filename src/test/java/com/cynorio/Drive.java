package com.cynorio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynorio.service.MainService;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.stub.DispatchServer;
import com.cynorio.stub.WebApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a driver would: the stand-in servers, the started activities, the screen. */
public final class Drive {

    public static DispatchServer dispatch;
    public static WebApiServer webApi;
    public static Activity top;
    private static ActivityController<? extends Activity> topController;
    private static ServiceController<MainService> service;
    private static App hostedApp;
    private static App serversApp;

    private Drive() {
    }

    /**
     * Starts the dispatch and web API stand-ins with their data as the files give it, anew for
     * each app (each test), and ends the connection of the app before (the app's resources name
     * port 8443 for the web API, whose app config names the dispatch server's port).
     */
    public static synchronized void servers() throws Exception {
        if (serversApp == app()) {
            return;
        }
        if (serversApp != null) {
            serversApp.getClient().close();
        }
        serversApp = app();
        if (dispatch != null) {
            dispatch.close();
            webApi.stop();
        }
        WebApiServer.ensureKeyStore();
        dispatch = new DispatchServer(0).start();
        dispatch.setLog(null);
        webApi = new WebApiServer(WebApiServer.DEFAULT_PORT, dispatch.getPort());
        webApi.start();
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity through the manifest's MAIN/LAUNCHER intent. */
    public static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(intent);
    }

    /** Creates, starts and resumes the activity that an intent names, and makes it the top one. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception {
        host();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (topController != null && !top.isFinishing()) {
            topController.pause().stop();
        }
        topController = Robolectric.buildActivity(type, intent).setup();
        top = topController.get();
        while (shadowOf(app()).getNextStartedService() != null) {
            // Robolectric records BaseActivity.onStart's bindService as a start: that is no start
        }
        return top;
    }

    /** Opens the activities that the app started since the last call; returns the top one. */
    public static Activity follow() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                open(intent);
            }
        }
        return top;
    }

    /** The driver leaves the top activity (it stops), lets the app run that long and comes back to it. */
    public static void leave(long millis) {
        topController.pause().stop();
        run(millis);
        topController.restart().resume();
    }

    /** Lets the app run: background threads work in real time, the main looper's clock goes that far on too. */
    public static void run(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            step();
        }
    }

    /** Runs the app until the condition holds, or fails after twenty seconds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen: " + screen());
            }
            step();
        }
    }

    /** Picks the first city and its first company, logs in as the driver, waits for MainActivity and the configuration. */
    public static Activity login(String callSign, String password) throws Exception {
        servers();
        launch();
        chooseFirstCompany();
        typeLogin(callSign, password);
        until(() -> follow() instanceof MainActivity
                && app().getPreferences().getVersion() == dispatch.getConfigVersion());
        return top;
    }

    /** On LaunchActivity: picks the first city and its first company, saves, returns the screen that follows. */
    public static Activity chooseFirstCompany() throws Exception {
        until(() -> ((Spinner) top.findViewById(R.id.launch_spinner_city)).getCount() > 1);
        ((Spinner) top.findViewById(R.id.launch_spinner_city)).setSelection(1);
        until(() -> ((Spinner) top.findViewById(R.id.launch_spinner_company)).getCount() > 1);
        ((Spinner) top.findViewById(R.id.launch_spinner_company)).setSelection(1);
        top.findViewById(R.id.launch_button_save).performClick();
        return follow();
    }

    /** On AuthActivity: types the call sign and password and taps login. */
    public static void typeLogin(String callSign, String password) {
        ((EditText) top.findViewById(R.id.auth_editText_login)).setText(callSign);
        ((EditText) top.findViewById(R.id.auth_editText_password)).setText(password);
        top.findViewById(R.id.auth_button_login).performClick();
    }

    /** The status bar notification with that text, or null. */
    public static Notification notification(String text) {
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /** Taps the status bar notification with that text, once it shows: sends its content intent. */
    public static void tapNotification(String text) throws Exception {
        until(() -> notification(text) != null);
        notification(text).contentIntent.send();
    }

    /** The driver grants what the app asks for, and the device knows where it is. */
    public static void location(double lat, double lng) {
        location(lat, lng, System.currentTimeMillis());
    }

    /** A fix with that time, taken now by the device's clock. */
    public static void location(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    /** Hosts MainService as Android would: created on the first bind, started by startService. */
    private static void host() {
        if (hostedApp != app()) {
            hostedApp = app();
            // the host plays each sound for half a second (Robolectric plays only what it is told of)
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
            top = null;
            topController = null;
            service = Robolectric.buildService(MainService.class).create();
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), MainService.class), service.get().onBind(null));
        }
        Intent intent;
        int startId = 0;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static void step() {
        host();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** The top activity, its visible texts, the dialog on top of it and the last toast. */
    public static String screen() {
        StringBuilder out = new StringBuilder();
        if (top != null) {
            out.append("activity: ").append(top.getClass().getSimpleName()).append('\n');
            texts(top.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the top activity into a PNG file (needs the native graphics mode). */
    public static void screenshot(File file) throws Exception {
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
