/*
 * Reads and writes the order-filter settings of one tab, each tab kept in its own private
 * SharedPreferences file named from the tab id. Setters commit synchronously, and getters fall
 * back to the declared defaults when a key is absent. Radius and minimum price are stored as
 * strings and parsed to int on read. Destination parkings are a string set, read through a JSON
 * wrapper on platforms older than Honeycomb.
 */
package com.cynorio.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.h6ah4i.android.compat.utils.SharedPreferencesJsonStringSetWrapperUtils;
import com.cynorio.App;
import com.cynorio.utils.Utils;

import java.util.Locale;
import java.util.Set;

public class FilterPreferences {

    /**
     * Format pattern for the per-tab file name; tab 5 gives "tab_5".
     */
    public static final String PREF_NAME = "tab_%d";

    public static final boolean PREF_FILTER_DEFAULT_ENABLE = false;

    public static final String PREF_FILTER_ENABLE = "pref_filter_enable";

    public static final boolean PREF_FILTER_NONE_PRICE_DEFAULT = true;

    public static final String PREF_FILTER_DESTINATION_PARKING = "pref_filter_destination_parking";

    public static final String PREF_FILTER_NONE_PRICE = "pref_filter_none_price";

    public static final String PREF_DESTINATION_FILTER_ENABLE = "pref_destination_filter_enable";

    public static final String PREF_SORT = "pref_sort";

    public static final int SORT_TIME = 0;
    public static final int SORT_DISTANCE = 1;

    public static final String PREF_AUTO_ACCEPT_FILTER_ENABLE = "pref_auto_accept_filter_enable";

    public static final String PREF_FILTER_RADIUS = "pref_filter_radius";

    /**
     * Radius and price are kept as strings, hence the string defaults, and are parsed in
     * getRadiusFilter and getPriceFilter.
     */
    public static final String PREF_FILTER_DEFAULT_RADIUS = "3000";

    /**
     * The value is a lower bound: BroadcastOrderFilter hides orders priced below it.
     */
    public static final String PREF_FILTER_PRICE = "pref_filter_min_price";

    public static final String PREF_FILTER_DEFAULT_PRICE = "0";

    public static final String PREF_FILTER_AUTO_ACCEPT = "pref_auto_accept";

    public static final boolean PREF_FILTER_DEFAULT_AUTO_ACCEPT = false;

    public static final String PREF_PRICE_FILTER_ENABLE = "pref_price_filter_enable";

    public static final String PREF_RADIUS_FILTER_ENABLE = "pref_radius_filter_enable";

    /**
     * Sentinel id that BroadcastOrderFilter uses for orders without a destination parking; in the
     * stored set it appears as "-1".
     */
    public static final int NONE_DESTINATION_PARKING = -1;

    private final App app;

    private final SharedPreferences preferences;

    public FilterPreferences(App app, int tabId) {
        this.app = app;
        // The file is fixed at construction, so one instance serves exactly one tab.
        preferences = getSharedPreferences(tabId);
    }

    public SharedPreferences getSharedPreferences(int tabId) {
        return app.getSharedPreferences(getTabPreferencesName(tabId), Context.MODE_PRIVATE);
    }

    public static String getTabPreferencesName(int tabId) {
        // Locale.US keeps the digits ASCII whatever the device locale, so the same tab always maps
        // to the same file.
        return String.format(Locale.US, PREF_NAME, tabId);
    }

    public void setPriceFilterEnable(boolean value) {
        Editor editor = preferences.edit();
        editor.putBoolean(PREF_PRICE_FILTER_ENABLE, value);
        // commit writes synchronously on the calling thread; its success result is ignored.
        editor.commit();
    }

    public boolean isPriceFilterEnabled() {
        return preferences.getBoolean(PREF_PRICE_FILTER_ENABLE, PREF_FILTER_DEFAULT_ENABLE);
    }

    public void setRadiusFilterEnable(boolean value) {
        Editor editor = preferences.edit();
        editor.putBoolean(PREF_RADIUS_FILTER_ENABLE, value);
        editor.commit();
    }

    public boolean isRadiusFilterEnabled() {
        return preferences.getBoolean(PREF_RADIUS_FILTER_ENABLE, PREF_FILTER_DEFAULT_ENABLE);
    }

    public void setDestinationFilterEnable(boolean value) {
        Editor editor = preferences.edit();
        editor.putBoolean(PREF_DESTINATION_FILTER_ENABLE, value);
        editor.commit();
    }

    public boolean isDestinationFilterEnabled() {
        return preferences.getBoolean(PREF_DESTINATION_FILTER_ENABLE, PREF_FILTER_DEFAULT_ENABLE);
    }

    public void setAutoAcceptFilterEnable(boolean value) {
        Editor editor = preferences.edit();
        editor.putBoolean(PREF_AUTO_ACCEPT_FILTER_ENABLE, value);
        editor.commit();
    }

    public int getSort() {
        // With nothing stored, orders sort by time.
        return preferences.getInt(PREF_SORT, SORT_TIME);
    }

    public void setSort(int sort) {
        Editor editor = preferences.edit();
        editor.putInt(PREF_SORT, sort);
        editor.commit();
    }

    public boolean isAutoAcceptFilterEnabled() {
        return preferences.getBoolean(PREF_AUTO_ACCEPT_FILTER_ENABLE, PREF_FILTER_DEFAULT_ENABLE);
    }

    public int getRadiusFilter() {
        try {
            // A non-numeric or empty stored value throws NumberFormatException, which is turned
            // into 0 below.
            return Integer.valueOf(preferences.getString(PREF_FILTER_RADIUS, PREF_FILTER_DEFAULT_RADIUS));
        } catch (NumberFormatException e) {
            // A radius of 0 hides every order at a positive distance while the radius filter is
            // on.
            return 0;
        }
    }

    public int getPriceFilter() {
        try {
            return Integer.valueOf(preferences.getString(PREF_FILTER_PRICE, PREF_FILTER_DEFAULT_PRICE));
        } catch (NumberFormatException e) {
            // A minimum of 0 hides no order with a non-negative price.
            return 0;
        }
    }

    public boolean isNonePriceOrders() {
        // Defaults to true, so zero-price orders pass the price filter unless the user turns this
        // off.
        return preferences.getBoolean(PREF_FILTER_NONE_PRICE, PREF_FILTER_NONE_PRICE_DEFAULT);
    }

    public boolean isAutoAccept() {
        return preferences.getBoolean(PREF_FILTER_AUTO_ACCEPT, PREF_FILTER_DEFAULT_AUTO_ACCEPT);
    }

    public Set<String> getDestinationParkingFilter() {
        // Returns null when nothing is stored. Native string sets exist only from Honeycomb, so
        // older platforms read the set through SharedPreferencesJsonStringSetWrapperUtils. Callers
        // should only read the returned set, not modify it.
        return Utils.hasHoneycomb() ? preferences.getStringSet(PREF_FILTER_DESTINATION_PARKING, null) : SharedPreferencesJsonStringSetWrapperUtils.getStringSet(preferences, PREF_FILTER_DESTINATION_PARKING, null);
    }

    public boolean isFilterEnabled() {
        // Master switch: when it is off, BroadcastOrderFilter ignores every other filter,
        // including auto-accept.
        return preferences.getBoolean(PREF_FILTER_ENABLE, PREF_FILTER_DEFAULT_ENABLE);
    }
}
