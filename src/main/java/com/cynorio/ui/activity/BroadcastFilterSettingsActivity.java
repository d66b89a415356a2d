/*
 * Filter settings screen for one tab: each tab id gets its own SharedPreferences file named
 * tab_<id>, filled from the broadcast_filters XML. Any filter that the tab's FilterPreferences
 * reports as disabled is removed. Destination choices are built from stored parkings plus a
 * leading "none" entry. Summaries are refreshed in onStart and then on every change while the
 * change listener is registered between onStart and onStop. Leaving with back calls the client's
 * reconn.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Parking;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.ui.view.MultiSelectListPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BroadcastFilterSettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAB_NAME = "tab_name";
    private CheckBoxPreference nonePricePreference;
    private CheckBoxPreference autoAcceptPreference;
    public EditTextPreference radiusPreference;
    public EditTextPreference pricePreference;
    private MultiSelectListPreference destinationParkingPreference;
    private App app;
    private SharedPreferences sharedPreferences;
    private FilterPreferences filterPreference;
    public static final String TAB_ID = "tab_id";

    /**
     * The list position becomes the tab id that selects the preferences file, and the tab name
     * becomes the category title.
     */
    public static void start(Context context, int position, String tabName) {
        Intent intent = new Intent(context, BroadcastFilterSettingsActivity.class);
        intent.putExtra(TAB_ID, position);
        intent.putExtra(TAB_NAME, tabName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (App) getApplication();
        // Set before super.onCreate so the theme takes effect: the light app theme maps to
        // AppCompat light with a dark action bar, and anything else maps to dark AppCompat.
        applyTheme();
        super.onCreate(savedInstanceState);
        // Defaults to tab 0 when the extra is missing.
        int tabId = getIntent().getIntExtra(TAB_ID, 0);
        filterPreference = new FilterPreferences(app, tabId);
        String tabName = getIntent().getStringExtra(TAB_NAME);
        PreferenceManager preferenceManager = getPreferenceManager();
        // Must come before addPreferencesFromResource so the XML preferences read and write the
        // tab's own file; for example, tab 2 uses "tab_2". Locale.US keeps the digits ASCII.
        preferenceManager.setSharedPreferencesName(String.format(Locale.US, "tab_%d", tabId));
        addPreferencesFromResource(R.xml.broadcast_filters);
        PreferenceCategory filtersPreferenceCategory = (PreferenceCategory) findPreference("filtersCategory");
        filtersPreferenceCategory.setTitle(tabName);
        this.sharedPreferences = preferenceManager.getSharedPreferences();
        // The fields are looked up before any removal, so they stay non-null and onStart can still
        // set summaries on removed preferences.
        this.radiusPreference = (EditTextPreference) findPreference("pref_filter_radius");
        this.pricePreference = (EditTextPreference) findPreference("pref_filter_min_price");
        this.nonePricePreference = (CheckBoxPreference) findPreference("pref_filter_none_price");
        this.autoAcceptPreference = (CheckBoxPreference) findPreference("pref_auto_accept");
        this.destinationParkingPreference = (MultiSelectListPreference) findPreference("pref_filter_destination_parking");
        removeDisabledPreferences(filtersPreferenceCategory);
        initDestinationParkingPreference();
    }

    private void applyTheme() {
        int theme = app.getPreferences().getCurrentTheme() == R.style.Theme_MobileDriver_Light ? R.style.Theme_AppCompat_Light_DarkActionBar : R.style.Theme_AppCompat;
        setTheme(theme);
    }

    private void removeDisabledPreferences(PreferenceCategory filtersPreferenceCategory) {
        if (!filterPreference.isRadiusFilterEnabled()) {
            filtersPreferenceCategory.removePreference(radiusPreference);
        }
        // The none-price checkbox goes along with the price field, since both depend on the price
        // filter.
        if (!filterPreference.isPriceFilterEnabled()) {
            filtersPreferenceCategory.removePreference(pricePreference);
            filtersPreferenceCategory.removePreference(nonePricePreference);
        }
        if (!filterPreference.isDestinationFilterEnabled()) {
            filtersPreferenceCategory.removePreference(destinationParkingPreference);
        }
        if (!filterPreference.isAutoAcceptFilterEnabled()) {
            filtersPreferenceCategory.removePreference(autoAcceptPreference);
        }
    }

    /**
     * Arrays hold one slot more than the parking count. With two parkings the entries are [none,
     * name1, name2] and the values are ["-1", id1, id2].
     */
    private void initDestinationParkingPreference() {
        List<Parking> parkingList = Parking.getAll();
        String[] entries = new String[parkingList.size() + 1];
        String[] entryValues = new String[parkingList.size() + 1];
        entries[0] = getString(R.string.none_parking);
        entryValues[0] = String.valueOf(-1);
        for (int i = 0; i < parkingList.size(); i++) {
            Parking parking = parkingList.get(i);
            entries[i + 1] = parking.name;
            entryValues[i + 1] = String.valueOf(parking.parkingId);
        }
        destinationParkingPreference.setEntries(entries);
        destinationParkingPreference.setEntryValues(entryValues);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        updatePricePreferenceSummary(pricePreference);
        updateRadiusPreferenceSummary(radiusPreference);
        updateDestinationParkingPreferenceSummary(destinationParkingPreference);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The summary comes from FilterPreferences rather than the edit field's text; a value of 150
     * shows as 150 followed by the app's currency.
     */
    public void updatePricePreferenceSummary(EditTextPreference pricePreference) {
        String summary = String.format(Locale.US, "%d %s", filterPreference.getPriceFilter(), app.getPreferences().getCurrency());
        pricePreference.setSummary(summary);
    }

    public void updateRadiusPreferenceSummary(EditTextPreference radiusPreference) {
        String summary = String.format(Locale.US, "%d %s", filterPreference.getRadiusFilter(), getString(R.string.meters));
        radiusPreference.setSummary(summary);
    }

    public void updateDestinationParkingPreferenceSummary(MultiSelectListPreference multiSelectListPreference) {
        // Checked values with no matching entry are skipped. Names follow the set's iteration
        // order, and an empty selection leaves an empty summary.
        Set<String> checkedValues = multiSelectListPreference.getValues();
        CharSequence[] entries = multiSelectListPreference.getEntries();
        List<CharSequence> checkedEntries = new ArrayList<>();
        for (String checkedValue : checkedValues) {
            int index = multiSelectListPreference.findIndexOfValue(checkedValue);
            if (index != -1) {
                checkedEntries.add(entries[index]);
            }
        }
        // Joins names with ", ": checked A, B and C become "A, B, C".
        StringBuilder sb = new StringBuilder();
        if (checkedEntries.size() > 0) {
            sb.append(checkedEntries.get(0));
        }
        if (checkedEntries.size() > 1) {
            for (int i = 1; i < checkedEntries.size(); i++) {
                sb.append(", ").append(checkedEntries.get(i));
            }
        }
        multiSelectListPreference.setSummary(sb.toString());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, which finishes the screen.
        app.getClient().reconn();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the three keys with summaries are handled; changes to other keys need no update.
        if (key.equals("pref_filter_min_price")) {
            updatePricePreferenceSummary(pricePreference);
        } else if (key.equals("pref_filter_radius")) {
            updateRadiusPreferenceSummary(radiusPreference);
        } else if (key.equals("pref_filter_destination_parking")) {
            updateDestinationParkingPreferenceSummary(destinationParkingPreference);
        }
    }
}
