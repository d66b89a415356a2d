/*
 * Settings screen whose theme follows the app's current theme preference. On Honeycomb and later
 * it shows preferences through SettingsFragment; on older platforms it loads them directly from
 * XML and adds developer preferences when the is_dev resource flag is set.
 */
package com.cynorio.ui.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.ui.fragment.SettingsFragment;
import com.cynorio.utils.Utils;

/**
 * Activity for change app settings
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        App app = (App) getApplication();

        // setTheme is called before super.onCreate so that the chosen theme is in place when the
        // window is set up.
        setTheme(app.getPreferences().getCurrentTheme() == R.style.Theme_MobileDriver_Light
                ? R.style.Theme_AppCompat_Light_DarkActionBar
                : R.style.Theme_AppCompat);

        super.onCreate(savedInstanceState);

        if (Utils.hasHoneycomb()) {
            openSettingsFragment();
        } else {
            addPreferencesFromResource(R.xml.preferences);

            if (getResources().getBoolean(R.bool.is_dev)) {
                addPreferencesFromResource(R.xml.dev_preferences);
            }
        }
	}

    /**
     * TargetApi(11) matches the framework FragmentManager used here, and the only call in this
     * class sits behind the hasHoneycomb check.
     */
    @TargetApi(11)
    public void openSettingsFragment() {
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
