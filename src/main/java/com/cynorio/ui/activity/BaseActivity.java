/*
 * Shared base for the app's activities: it forwards every lifecycle callback to the application's
 * lifecycle observer, binds a service connection from onStart to onStop, and subscribes to the
 * event bus only while resumed. Each resume rechecks blacklisted installed apps, location
 * permission and GPS state, and the phone-state and storage permissions, so a user returning from
 * system settings is checked again. Socket connection events drive a top-anchored "connecting"
 * snackbar, and pending-response events drive a progress overlay whose hide is delayed. Picking
 * settings from the menu opens the settings screen for a result, and coming back from it recreates
 * the activity so a changed theme is applied.
 */
package com.cynorio.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.location.LocationManager;
import com.cynorio.location.LocationUtils;
import com.cynorio.service.MainService;
import com.cynorio.service.ServiceConnection;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.packet.SosPacket;
import com.cynorio.ui.fragment.dialog.AlertDialogFragment;
import com.cynorio.ui.fragment.dialog.EnableGpsDialogFragment;
import com.cynorio.ui.fragment.dialog.ForbiddenAppDialog;
import com.cynorio.ui.fragment.dialog.SendMessageDialogFragment;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

public abstract class BaseActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener, LocationManager.GpsDisableListener {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Request codes must differ so onRequestPermissionsResult can tell the prompts apart. The
     * storage code has no branch there, so its result changes nothing.
     */
    private static final int REQUEST_LOCATION = 1000;
    static final int REQUEST_READ_PHONE_STATE = 1001;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1002;
    /**
     * Request code, not a result code: it is passed to startActivityForResult for the settings
     * screen and matched in onActivityResult.
     */
    static final int RESULT_PREFERENCES = 1;
    /**
     * Assigned first thing in onCreate, before setBaseTheme reads preferences through it;
     * subclasses use it as well.
     */
    App app;
    /**
     * Looked up lazily by getProgressLayout; it stays null while the current layout has no
     * progress_layout view.
     */
    View progressLayout;
    private Snackbar connectingSnackbar;
    private EnableGpsDialogFragment enableGpsDialogFragment;
    private ServiceConnection mConnection;
    /**
     * Set once the user denies phone-state access, so checkReadPhoneStatePermission stops
     * re-prompting on every resume. It lives only in this instance.
     */
    private boolean readPhoneStateDenied;
    /**
     * Latest visibility asked of showProgressLayout. The delayed runnable reads it when it runs,
     * not when it is posted.
     */
    private boolean progressShown;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity is recreated whatever resultCode the settings screen returned.
        if (requestCode == RESULT_PREFERENCES) {
            applyTheme();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "[onPause] " + this.getClass().getSimpleName());
        // Mirrors registerSticky in onResume, so bus events reach this activity only while it is
        // in the foreground.
        this.app.getEventBus().unregister(this);
        this.app.getLocationManager().removeGpsDisableListener(this);
        app.getActivityLifecycleObserver().onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "[onResume] " + this.getClass().getSimpleName());
        // These checks run before the bus registration on every resume, including a return from
        // the permission or GPS dialogs they start.
        checkInstalledApps();
        checkGPSEnabled();
        checkReadPhoneStatePermission();
        checkWriteExternalStoragePermission();
        // Sticky registration replays the last sticky event of each subscribed type at once. A
        // connection state posted while another screen was in front therefore shows or hides the
        // snackbar right away.
        this.app.getEventBus().registerSticky(this);
        this.app.getLocationManager().addGpsDisableListener(this);
        app.getActivityLifecycleObserver().onActivityResumed(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "[onStart] " + this.getClass().getSimpleName());
        app.getActivityLifecycleObserver().onActivityStarted(this);
        super.onStart();
        // A new ServiceConnection is made on each start and unbound in onStop, so binding spans
        // exactly the visible period.
        bindService();
    }

    private void bindService() {
        mConnection = new ServiceConnection(this);
        mConnection.bindService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (REQUEST_LOCATION == requestCode) {
            // Only one permission is requested, so a single granted entry means success. An empty
            // array, as from an interrupted request, counts as denial.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With the permission now granted, checkGPSEnabled moves on to the GPS branch.
                checkGPSEnabled();
            } else {
                Utils.makeToast(this, getString(R.string.access_fine_location_permission_required));
                // When no rationale should be shown after a denial, the system will not prompt
                // again, so the app's settings page is opened instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Utils.launchAppSettings(this);
                }
            }
        } else if (REQUEST_READ_PHONE_STATE == requestCode) {
            // Only an explicit denial sets the flag. A grant or an empty result clears it, so the
            // prompt can come back on the next resume.
            readPhoneStateDenied = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_DENIED;
        }
    }

    void checkInstalledApps() {
        // Each blacklisted package that yields a label gets its own dialog, so two installed
        // packages produce two dialogs on every resume.
        final String[] packageNameArray = getResources().getStringArray(R.array.blacklisted_apps);
        for (String packageName : packageNameArray) {
            String appName = Utils.getApplicationLabel(this, packageName);
            if (appName != null) {
                ForbiddenAppDialog.show(this, appName, packageName);
            }
        }
    }

    void checkGPSEnabled() {
        // Permission is checked before GPS state. The GPS branches are reached only once access is
        // granted, either here or through onRequestPermissionsResult calling back in.
        if (!LocationUtils.hasLocationPermission(this)) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        } else if (!LocationUtils.isGpsEnabled(this)) {
            // A fresh non-cancelable dialog is made each time GPS is found off. The field keeps
            // the latest one so a later call with GPS on can dismiss it.
            enableGpsDialogFragment = EnableGpsDialogFragment.newInstance();
            enableGpsDialogFragment.setCancelable(false);
            Utils.showDialog(enableGpsDialogFragment, getSupportFragmentManager());
        } else if (enableGpsDialogFragment != null) {
            try {
                // Any exception from dismiss is printed and ignored so the resume continues. The
                // field is not cleared, so dismiss is attempted again on later resumes.
                enableGpsDialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void checkReadPhoneStatePermission() {
        // The denied flag short-circuits first, so after a denial no request is made even though
        // the permission is still missing.
        if (!readPhoneStateDenied && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    REQUEST_READ_PHONE_STATE);
        }
    }

    void checkWriteExternalStoragePermission() {
        // No denial flag here, so this permission is requested on every resume until it is
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Finishing and restarting with the same intent runs onCreate again, where setBaseTheme picks
     * up the newly saved theme.
     */
    private void applyTheme() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreate] " + this.getClass().getSimpleName());
        this.app = (App) getApplication();
        // Must come before super.onCreate so the theme is in place before any view is inflated,
        // and after app is set because it reads preferences.
        setBaseTheme();
        app.getActivityLifecycleObserver().onActivityCreated(this);
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as any of these activities' windows is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "[onStop] " + this.getClass().getSimpleName());
        app.getActivityLifecycleObserver().onActivityStopped(this);
        super.onStop();
        mConnection.unbindService();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "[onDestroy] " + this.getClass().getSimpleName());
        app.getActivityLifecycleObserver().onActivityDestroyed(this);
        super.onDestroy();
    }

    /**
     * Overridable; the dialog subclass maps the saved theme to a dialog variant instead.
     */
    void setBaseTheme() {
        setTheme(app.getPreferences().getCurrentTheme());
    }

    public void onEventMainThread(SocketEvents.ConnectionStateEvent event) {
        // State 3 shows the snackbar and 4 hides it; any other state leaves it as it is.
        if (event.state == 3) {
            showConnecting(true);
        } else if (event.state == 4) {
            showConnecting(false);
        }
    }

    public void showConnecting(boolean show) {
        Snackbar snackbar = getConnectingSnackbar();
        if (show) {
            snackbar.show();
        } else {
            snackbar.dismiss();
        }
    }

    @NonNull
    private Snackbar getConnectingSnackbar() {
        final Snackbar connectingSnackbar;
        if (this.connectingSnackbar != null) {
            connectingSnackbar = this.connectingSnackbar;
        } else {
            this.connectingSnackbar = Snackbar.make(findViewById(android.R.id.content),
                    R.string.conecting_message,
                    Snackbar.LENGTH_INDEFINITE);
            final View view = this.connectingSnackbar.getView();
            final FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            oldParams.gravity = Gravity.TOP;
            view.setLayoutParams(oldParams);
            final TextView textView = ((TextView) view.findViewById(R.id.snackbar_text));
            textView.setTextColor(Color.YELLOW);
            this.connectingSnackbar.setAction(
                    android.R.string.cancel,
                    new ViewOnClickListener() {
                        @Override
                        public void onViewClick(View v) {
                            // Cancel order: a stop event is posted for the main service, sticky
                            // events are cleared so the next screen replays no stale state, the
                            // client is closed, and this activity finishes before the auth screen
                            // starts from the application context.
                            app.getEventBus().post(new MainService.StopEvent());
                            app.getEventBus().removeAllStickyEvents();
                            app.getClient().close();
                            finish();
                            AuthActivity.start(app);
                        }
                    });
            connectingSnackbar = this.connectingSnackbar;
        }
        return connectingSnackbar;
    }

    public void onEventMainThread(SocketEvents.ExceptionEvent event) {
        // Any socket exception shows the snackbar; only a later state-4 event hides it.
        showConnecting(true);
    }

    public void onEventMainThread(SocketEvents.PendingResponseEvent event) {
        showPending(event.pending);
    }

    public void showPending(boolean show) {
        showProgressLayout(show, R.string.wait);
    }

    /**
     * The text changes at once but visibility is posted: a show runs on the next frame and a hide
     * after 1000 ms. If hide is called at 0 ms and show at 200 ms, the show makes it visible; when
     * the hide runnable fires at 1000 ms it reads progressShown as true and keeps it visible.
     * Without a progress_layout in the layout, nothing happens.
     */
    public void showProgressLayout(final boolean show, int progressTextId) {
        View progressLayout = getProgressLayout();
        if (progressLayout != null) {
            TextView progressTextView = (TextView) progressLayout.findViewById(R.id.progress_text);
            progressTextView.setText(progressTextId);
            final View finalProgressLayout = progressLayout;
            progressShown = show;
            progressLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finalProgressLayout.setVisibility(progressShown ? View.VISIBLE : View.GONE);
                }
            }, show ? 0 : 1000);
        }
    }

    private View getProgressLayout() {
        // A null lookup is not cached, so the view is searched for again on the next call.
        if (progressLayout == null) {
            progressLayout = findViewById(R.id.progress_layout);
        }
        return progressLayout;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns true only for the two handled items, so unknown items fall through to other
        // handlers.
        boolean result = true;
        switch (menuItem.getItemId()) {
            case R.id.menu_item_send_message:
                SendMessageDialogFragment.show(this);
                break;
            case R.id.menu_item_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                // The request code makes onActivityResult recreate this activity when settings
                // closes.
                startActivityForResult(intent, RESULT_PREFERENCES);
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * No default behaviour; subclasses that build a menu can override it.
     */
    void prepareMenu(Menu menu) {

    }

    boolean isSessionStarted() {
        return app.getPreferences().isSessionOpened();
    }

    @Override
    public void onGpsDisabled() {
        EnableGpsDialogFragment.show(this);
    }

    /**
     * Shared click handler for the SOS button. The confirm text depends on the current danger
     * flag, and on confirm a packet with the opposite flag, read at that moment, is sent. The
     * local flag is not changed here.
     */
    View.OnClickListener dangerButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance();
            alertDialogFragment.setMessage(app.getPreferences().isInDanger() ? getString(R.string.disable_sos) : getString(R.string.enable_sos));
            alertDialogFragment.setPositiveButtonClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    app.getClient().send(new SosPacket(!app.getPreferences().isInDanger()));
                }
            });
            alertDialogFragment.show(BaseActivity.this);
        }
    };
}
