/*
 * Robolectric tests of the update flow. olderVersionInstalled drops the installed versionCode to
 * 0, and it has to run before the app compares versions, so the web API's app_version counts as
 * newer. One test accepts an update offered at login and follows its DownloadManager request to
 * the install intent. Another pushes an update command while the driver works, then checks the
 * offer screen and its notification. A third checks that only the app's own successful download is
 * installed, and the last round-trips AppConfig through a Parcel.
 */
package com.cynorio.extras;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.json.AppConfig;
import com.cynorio.ui.activity.LaunchActivity;
import com.cynorio.ui.activity.UpdateAvailableActivity;
import com.cynorio.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @After
    public void tearDown() {
        Tap.disconnect();
    }

    @Test
    public void updateOfferedAtLoginIsDownloadedAndInstalled() throws Exception {
        olderVersionInstalled();
        Drive.servers();
        Drive.launch();
        Drive.chooseFirstCompany();
        Drive.typeLogin("101", "1111");

        // Drive.screen renders dialogs as an indented block under "dialog:", so this waits for the
        // title, heading and change list together.
        Drive.until(() -> Drive.screen().contains("dialog:\n  Update available\n  What's new\n  Faster order list"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.run(100);
        assertEquals("Downloading the update…", ShadowToast.getTextOfLatestToast());
        // Accepting also starts LaunchActivity with its exit action, so the app closes while the
        // download runs.
        assertEquals(LaunchActivity.ACTION_EXIT, shadowOf(Drive.app()).getNextStartedActivity().getAction());

        // the download manager fetches the app_url and says it is done: the app installs what it got
        DownloadManager downloads = (DownloadManager) Drive.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The query with no filter lists every download; moveToFirst fails the test when the app
        // enqueued none.
        Cursor download = downloads.query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
        assertEquals("https://localhost:8443/mobile-driver.apk", download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
        // Marking the shadow request successful alone does nothing. The completion broadcast with
        // its id is what makes the app check the download and open the installer.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Drive.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Drive.run(100);
        Intent install = shadowOf(Drive.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void serverAnnouncesAnUpdateWhileWorking() throws Exception {
        Drive.login("101", "1111");
        // The version is lowered only after login, so the login itself does not stop on the update
        // dialog that updateDialogThenLogin in AuthActivityTest shows.
        olderVersionInstalled();
        Drive.dispatch.command("update @101");
        Drive.until(() -> Drive.follow() instanceof UpdateAvailableActivity);
        Drive.run(100);
        assertTrue(Drive.screen(), Drive.screen().contains("Faster order list"));

        // the notification leads back to the offer; turning it down drops the notification
        updateNotification().contentIntent.send();
        assertEquals(UpdateAvailableActivity.class, Drive.follow().getClass());
        Drive.top.findViewById(R.id.update_button_cancel).performClick();
        Drive.run(100);
        assertTrue(Drive.top.isFinishing());
        // Cancelling the offer removes the notification, so the title search finds nothing.
        assertNull(updateNotification());
    }

    @Test
    public void onlyTheAppsOwnFinishedDownloadIsInstalled() throws Exception {
        DownloadManager downloads = (DownloadManager) Drive.app().getSystemService(Context.DOWNLOAD_SERVICE);
        long foreign = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://localhost:8443/other.apk"))
                .setDescription("org.example.other"));
        Utils.downloadUpdate(Drive.app(), "https://localhost:8443/mobile-driver.apk");
        // The shadow DownloadManager hands out ids in order, so the app's request enqueued right
        // after the foreign one gets the next id.
        long own = foreign + 1;
        // The foreign download succeeds but is not the app's own, and the app's own download
        // fails. Neither one may start the installer.
        shadowOf(shadowOf(downloads).getRequest(foreign)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(shadowOf(downloads).getRequest(own)).setStatus(DownloadManager.STATUS_FAILED);
        for (long id : new long[]{foreign, own}) {
            Drive.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        Drive.run(100);
        assertNull(shadowOf(Drive.app()).getNextStartedActivity());
    }

    @Test
    public void theConfigKeepsItsWebServerThroughAParcel() {
        AppConfig config = new AppConfig();
        config.webServer = "localhost:8443";
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // The write leaves the position at the end, so it is rewound before the CREATOR reads the
        // fields back.
        parcel.setDataPosition(0);
        assertEquals("localhost:8443", AppConfig.CREATOR.createFromParcel(parcel).webServer);
    }

    /**
     * Returns the first posted notification titled "Update available", or null when there is none.
     */
    private static Notification updateNotification() {
        for (Notification notification : shadowOf((NotificationManager) Drive.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Update available".contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    /** The device runs an older build than the web API's app_version. */
    private static void olderVersionInstalled() {
        // With versionCode 0, any app_version above zero is newer than the installed build.
        shadowOf(Drive.app().getPackageManager()).getInternalMutablePackageInfo(Drive.app().getPackageName()).versionCode = 0;
    }
}
