package com.cynorio.ui.fragment;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.cynorio.App;
import com.cynorio.R;

/**
 * The settings screen; the developer settings are added in a developer build or in dev mode.
 */
@TargetApi(11)
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        App app = (App) getActivity().getApplication();
        if (getResources().getBoolean(R.bool.is_dev) || app.getPreferences().isDevMode()) {
            addPreferencesFromResource(R.xml.dev_preferences);
        }
    }
}
