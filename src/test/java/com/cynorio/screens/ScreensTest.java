/*
 * Robolectric tests that drive the app's screens through the static Drive helper, whose field top
 * is the activity each check looks at. One test builds a LaunchActivity of its own to check that a
 * denied phone-state permission is not requested again when the screen resumes. The other walks
 * from launch through login and the main screen to an order, checking that each screen has its
 * views. Both tests call Drive.servers() before Drive.launch().
 */
package com.cynorio.screens;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.ui.activity.AuthActivity;
import com.cynorio.ui.activity.LaunchActivity;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Fails on the first id that Drive.top cannot find. The message names the screen and the
     * resource, for example "AuthActivity auth_button_login", so a missing view is easy to place.
     */
    private static void views(int... ids) {
        for (int id : ids) {
            assertNotNull(Drive.top.getClass().getSimpleName() + " " + Drive.top.getResources().getResourceEntryName(id),
                    Drive.top.findViewById(id));
        }
    }

    /** The phone state prompt: asked when a screen comes up, not again when it comes back after the driver denied it. */
    @Test
    public void aDeniedPhoneStatePromptIsNotRepeated() throws Exception {
        Drive.servers();
        Drive.launch();
        // Granted up front because the check below expects the phone-state permission to be the
        // first one in the last request the screen makes.
        shadowOf(Drive.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() builds a fresh LaunchActivity and runs it up to resumed, apart from the screen
        // Drive.launch() opened. Its permission requests are read from its own shadow.
        ActivityController<LaunchActivity> screen = Robolectric.buildActivity(LaunchActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        // The denial is fed back under the same request code, as the system would answer that
        // prompt.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Pausing and resuming runs the screen's resume path again. That is where a second prompt
        // would be asked.
        screen.pause().resume();
        // assertSame rather than assertEquals: the last request must be the very object recorded
        // before, so no new request was made.
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
    }

    /** Launch, login, main and order screens inflate with their views. */
    @Test
    public void screensShowTheirViews() throws Exception {
        Drive.servers();
        assertTrue(Drive.launch() instanceof LaunchActivity);
        views(R.id.launch_layout_content, R.id.launch_layout_city, R.id.launch_spinner_city, R.id.launch_layout_company,
                R.id.launch_spinner_company, R.id.launch_button_save, R.id.launch_layout_error, R.id.launch_button_retry,
                R.id.progress_layout);
        // Picking the first company must lead straight to the login screen.
        assertTrue(Drive.chooseFirstCompany() instanceof AuthActivity);
        views(R.id.auth_textView_company, R.id.auth_textView_city, R.id.auth_editText_login, R.id.auth_editText_password,
                R.id.auth_checkBox_save_password, R.id.auth_button_login, R.id.progress_layout);
        ((EditText) Drive.top.findViewById(R.id.auth_editText_login)).setText("101");
        ((EditText) Drive.top.findViewById(R.id.auth_editText_password)).setText("1111");
        // The login goes to the dispatch server, so the next screen is polled with Drive.until
        // instead of being asserted once.
        Drive.top.findViewById(R.id.auth_button_login).performClick();
        Drive.until(() -> Drive.follow() instanceof MainActivity);
        views(R.id.main_viewPager, R.id.toolbar_button_danger, R.id.toolbar_button_banned, R.id.toolbar_button_session,
                R.id.toolbar_button_order, R.id.toolbar_button_break, R.id.toolbar_button_leave_parkings,
                R.id.toolbar_button_menu, R.id.progress_layout);

        // the dispatcher makes an order the driver's current one; the order button opens it
        Drive.dispatch.command("current @101 {\"address\":\"Lenina 1\",\"parkingId\":1,\"price\":250}");
        // The click below only matters once the button is visible, so the test waits for the
        // dispatcher's command to take effect first.
        Drive.until(() -> Drive.top.findViewById(R.id.toolbar_button_order).getVisibility() == View.VISIBLE);
        Drive.top.findViewById(R.id.toolbar_button_order).performClick();
        assertTrue(Drive.follow() instanceof OrderActivity);
        views(R.id.order_viewPager, R.id.toolbar_button_danger, R.id.toolbar_button_start_performing,
                R.id.toolbar_button_arrived, R.id.toolbar_button_on_route, R.id.toolbar_button_take_client,
                R.id.toolbar_button_done, R.id.toolbar_button_navigator, R.id.toolbar_button_menu, R.id.progress_layout);
        // The address sent in the command JSON must reach the order screen's text.
        Drive.until(() -> Drive.screen().contains("Lenina 1"));
    }
}
