/*
 * Robolectric tests of the login screen. toAuth starts the servers, launches the app and picks the
 * first company, which lands on AuthActivity. type fills both fields and taps login through
 * LaunchActivityTest.tap, which first idles two seconds so the button's guard against repeated
 * taps does not drop the tap. The tests cover field validation, what a login stores and sends, a
 * wrong password, a banned driver, the update dialog, and whether the password survives a restart.
 */
package com.cynorio.launch;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cynorio.App;
import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.preferences.Preferences;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.stub.DispatchServer;
import com.cynorio.ui.activity.AuthActivity;
import com.cynorio.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.cynorio.launch.LaunchActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    /** Launches, picks the first city and company, returns on AuthActivity. */
    private static void toAuth() throws Exception {
        Drive.servers();
        Drive.launch();
        Drive.chooseFirstCompany();
    }

    private static void type(String login, String password) {
        ((EditText) Drive.top.findViewById(R.id.auth_editText_login)).setText(login);
        ((EditText) Drive.top.findViewById(R.id.auth_editText_password)).setText(password);
        tap(R.id.auth_button_login);
    }

    private static CharSequence error(int id) {
        // getError is null when the field is valid. String.valueOf turns that into "null", so a
        // missing error fails the equality checks with a readable message.
        return ((EditText) Drive.top.findViewById(id)).getError();
    }

    /** Field checks, then a login that stores the app config, connects, authenticates and opens MainActivity. */
    @Test
    public void logsInWithAppConfig() throws Exception {
        toAuth();
        // Clearing what the server received makes the later isEmpty check cover only the taps in
        // this test.
        Drive.dispatch.clearReceived();
        type("", "");
        assertEquals(Drive.app().getString(R.string.error_empty_field), String.valueOf(error(R.id.auth_editText_login)));
        assertEquals(Drive.app().getString(R.string.error_empty_field), String.valueOf(error(R.id.auth_editText_password)));
        type("1o1", "1111");
        assertEquals(Drive.app().getString(R.string.error_only_numbers), String.valueOf(error(R.id.auth_editText_login)));
        // Running the looper 300 ms gives any request time to leave, so the empty check shows that
        // invalid input sends nothing to the dispatch server.
        Drive.run(300);
        assertTrue(Drive.dispatch.getReceived().isEmpty());

        ((CheckBox) Drive.top.findViewById(R.id.auth_checkBox_save_password)).setChecked(true);
        type("101", "1111");
        Drive.until(() -> Drive.follow() instanceof MainActivity);
        Preferences preferences = Drive.app().getPreferences();
        assertEquals("localhost", preferences.getServerAddress());
        assertEquals(Drive.dispatch.getPort(), preferences.getServerPort());
        assertEquals("localhost:" + Drive.webApi.getPort(), preferences.getWebServer());
        // Waits up to 1000 ms for the auth packet. Its value is an array whose first element is
        // the login typed as "101".
        DispatchServer.Received auth = Drive.dispatch.awaitReceived(PacketCode.AUTH_PACKET_CODE, 1000);
        assertEquals("101", auth.value.asArrayValue().get(0).asRawValue().getString());
        assertTrue(Drive.dispatch.isAuthenticated(101));
        assertTrue(preferences.isSavePassword());
        assertEquals(101, preferences.getDriverId());
    }

    /** A wrong password stays on the login with a toast; the banned driver 103 gets in, banned. */
    @Test
    public void wrongPasswordAndBannedDriver() throws Exception {
        toAuth();
        type("101", "0000");
        Drive.until(() -> Drive.app().getString(R.string.wrong_login_or_password).equals(ShadowToast.getTextOfLatestToast()));
        Drive.run(300);
        // After the wrong-password toast and 300 ms more, no other activity was started, so the
        // top activity is still AuthActivity.
        assertTrue(Drive.follow() instanceof AuthActivity);

        type("103", "3333");
        Drive.until(() -> Drive.follow() instanceof MainActivity);
        // Driver 103 still reaches MainActivity, but the toolbar shows the banned button once the
        // ban arrives.
        Drive.until(() -> Drive.top.findViewById(R.id.toolbar_button_banned).getVisibility() == View.VISIBLE);
        assertTrue(Drive.app().getPreferences().isBanned());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("You are banned until"));
    }

    /** An app config with a newer version asks to update; cancel goes on to log in. */
    @Test
    public void updateDialogThenLogin() throws Exception {
        App app = Drive.app();
        // Lowering the installed versionCode to 0 makes the app config's version newer, which
        // brings up the update dialog at login.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        toAuth();
        type("101", "1111");
        Drive.until(() -> Drive.screen().contains(app.getString(R.string.update_available)));
        // Both the update and the exit confirmations are dialog fragments found by the tag
        // "dialog".
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) Drive.top).getSupportFragmentManager()
                .findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling the update lets the same login continue to MainActivity.
        Drive.until(() -> Drive.follow() instanceof MainActivity);
    }

    /** Exits from MainActivity through the confirmation, then starts the app again from the launcher. */
    private static void exitAndRestart() throws Exception {
        // Back on MainActivity does not exit at once; it opens a confirmation dialog.
        Drive.top.onBackPressed();
        Drive.run(100);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) Drive.top).getSupportFragmentManager()
                .findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Drive.run(200);
        // Confirming finishes the activity, which follow returns. Launching again then brings up
        // AuthActivity, since no session is kept.
        assertTrue(Drive.follow().isFinishing());
        Drive.launch();
        Drive.follow();
    }

    private static String password() {
        return ((EditText) Drive.top.findViewById(R.id.auth_editText_password)).getText().toString();
    }

    /** The password shows on the next start only when the driver chose to save it. */
    @Test
    public void savePasswordOnNextStart() throws Exception {
        toAuth();
        type("101", "1111");
        Drive.until(() -> Drive.follow() instanceof MainActivity);
        exitAndRestart();
        assertTrue(Drive.screen(), Drive.top instanceof AuthActivity);
        // Without the checkbox, the restarted login screen shows an empty password.
        assertEquals("", password());

        ((CheckBox) Drive.top.findViewById(R.id.auth_checkBox_save_password)).setChecked(true);
        type("101", "1111");
        Drive.until(() -> Drive.follow() instanceof MainActivity);
        exitAndRestart();
        assertTrue(Drive.top instanceof AuthActivity);
        // With the checkbox ticked, both the password and the login are filled in again after the
        // restart.
        assertEquals("1111", password());
        assertEquals("101", ((EditText) Drive.top.findViewById(R.id.auth_editText_login)).getText().toString());
    }
}
