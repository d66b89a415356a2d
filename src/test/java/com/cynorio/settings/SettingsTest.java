package com.cynorio.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.ui.activity.AuthActivity;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Launches (in dev mode if asked: ten taps on the city), picks the first city and company, ends on AuthActivity. */
    private static void toAuth(boolean devMode) throws Exception {
        Drive.servers();
        Drive.launch();
        Drive.until(() -> ((Spinner) Drive.top.findViewById(R.id.launch_spinner_city)).getCount() > 1);
        for (int i = 0; devMode && i < 10; i++) {
            Drive.top.findViewById(R.id.launch_layout_city).performClick();
        }
        Drive.chooseFirstCompany();
    }

    /** Opens the settings from the login's menu; returns the settings screen. */
    private static PreferenceFragment openSettings() throws Exception {
        assertTrue(shadowOf(Drive.top).clickMenuItem(R.id.base_menu_item_settings));
        assertTrue(Drive.follow() instanceof SettingsActivity);
        Drive.run(100);
        return (PreferenceFragment) Drive.top.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a preference in the settings list as the driver would; returns the dialog it opens. */
    private static AlertDialog tap(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Leaves the settings; the screen that opened them gets their result. */
    private static void back(Activity opener) throws Exception {
        Drive.top.finish();
        shadowOf(opener).receiveResult(shadowOf(opener).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    /** The dark theme chosen in the list applies when the driver comes back from the settings. */
    @Test
    public void themeAppliesOnReturn() throws Exception {
        toAuth(false);
        Activity auth = Drive.top;
        PreferenceFragment settings = openSettings();
        assertNull(settings.findPreference("pref_dev_server_address"));
        AlertDialog dialog = tap(settings, "pref_theme");
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.dismiss(); // what ListPreference posts to the dialog's view, which Robolectric does not run
        Drive.run(100);
        assertEquals("Dark", Drive.app().getPreferences().getSharedPreferences().getString("pref_theme", null));

        back(auth);
        assertTrue(auth.isFinishing());
        assertTrue(Drive.follow() instanceof AuthActivity);
        assertEquals(R.style.Theme_MobileDriver_Dark, Drive.top.getThemeResId());
    }

    /** In dev mode the settings show the developer screen; its server replaces the app config's. */
    @Test
    public void devServerInDevMode() throws Exception {
        toAuth(true);
        Activity auth = Drive.top;
        PreferenceFragment settings = openSettings();
        AlertDialog dialog = tap(settings, "pref_dev_server_address");
        ((EditTextPreference) settings.findPreference("pref_dev_server_address")).getEditText().setText("127.0.0.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.run(100);
        dialog = tap(settings, "pref_dev_server_port");
        ((EditTextPreference) settings.findPreference("pref_dev_server_port")).getEditText().setText(String.valueOf(Drive.dispatch.getPort()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.run(100);
        back(auth);
        Drive.follow();

        ((EditText) Drive.top.findViewById(R.id.auth_editText_login)).setText("101");
        ((EditText) Drive.top.findViewById(R.id.auth_editText_password)).setText("1111");
        Drive.top.findViewById(R.id.auth_button_login).performClick();
        Drive.until(() -> Drive.follow() instanceof MainActivity);
        assertEquals("127.0.0.1", Drive.app().getPreferences().getServerAddress());
        assertEquals("", Drive.app().getPreferences().getWebServer());
    }
}
