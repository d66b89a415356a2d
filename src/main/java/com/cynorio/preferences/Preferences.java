/*
 * Typed getters and setters over the app's default SharedPreferences, one key per value. Setters
 * write with apply, so they return before the disk write; saveTaximeterState alone uses commit.
 * Objects take three forms: City and Company as Gson JSON strings, the taximeter state as Base64
 * text of MessagePack bytes, and the unban date as epoch milliseconds with -1 for none. Server
 * getters layer the dev settings over the app-config values when dev mode is on, and
 * settings-screen numbers are read through helpers that tolerate missing, blank or mistyped
 * entries.
 */
package com.cynorio.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.cynorio.R;
import com.cynorio.json.City;
import com.cynorio.json.Company;
import com.cynorio.taximeter.state.TaximeterState;
import com.google.gson.Gson;

import org.msgpack.MessagePack;

import java.util.Date;

/**
 * The application's preferences: the settings screens' values, what the app config and the
 * dispatch server's config gave, and the state of the connection (session, break, SOS, order).
 * All of them live in the default shared preferences, so that the settings screens share them.
 */
public class Preferences {

    private static final String TAG = Preferences.class.getSimpleName();

    // Account
    private static final String KEY_LOGIN = "pref_login";
    private static final String KEY_PASSWORD = "pref_password";
    private static final String KEY_SAVE_PASSWORD = "pref_save_password";
    private static final String KEY_DRIVER_ID = "pref_driver_id";
    private static final String KEY_CITY = "pref_city";
    private static final String KEY_COMPANY = "pref_company";
    private static final String KEY_DEV_MODE = "pref_dev_mode";

    // App config (web API)
    private static final String KEY_SERVER_ADDRESS = "pref_server_address";
    private static final String KEY_SERVER_PORT = "pref_server_port";
    private static final String KEY_WEB_SERVER = "pref_web_server";

    // Dev settings
    private static final String KEY_DEV_SERVER_ADDRESS = "pref_dev_server_address";
    private static final String KEY_DEV_SERVER_PORT = "pref_dev_server_port";
    private static final String KEY_DEV_WEB_SERVER = "pref_dev_web_server";

    // Dispatch server config
    private static final String KEY_VERSION = "pref_config_version";
    private static final String KEY_MAX_ALLOWED_PARKS = "pref_max_allowed_parks";
    private static final String KEY_APPLY_ORDER_TIMEOUT = "pref_apply_order_timeout";
    private static final String KEY_TIMEZONE = "pref_timezone";
    private static final String KEY_ALLOW_TAKE_BREAK = "pref_allow_take_break";
    private static final String KEY_TAXIMETER_ENABLED = "pref_taximeter_enabled";
    private static final String KEY_SHOW_PARKINGS = "pref_show_parkings";
    private static final String KEY_IDLE_TIMEOUT = "pref_idle_timeout";
    private static final String KEY_ARRIVED_STATE_DISTANCE = "pref_arrived_state_distance";
    private static final String KEY_DONE_STATE_DISTANCE = "pref_done_state_distance";
    private static final String KEY_TRAVEL_MIN_TIME = "pref_travel_min_time";
    private static final String KEY_CURRENCY = "pref_currency";
    private static final String KEY_ARCHIVE_ENABLED = "pref_archive_enabled";
    private static final String KEY_RATING_ENABLED = "pref_rating_enabled";
    private static final String KEY_FIN_OPERATIONS_ENABLED = "pref_fin_operations_enabled";
    private static final String KEY_ILLEGITIMATE_ORDER = "pref_illegitimate_order";
    private static final String KEY_ROUND_PRICE = "pref_round_price";
    private static final String KEY_ROUND_PRICE_UP = "pref_round_price_up";
    private static final String KEY_SHOW_DRIVERS_ON_MAP = "pref_show_drivers_on_map";
    private static final String KEY_DRIVER_STORE = "pref_driver_store";
    private static final String KEY_DRIVER_STORE_ARCHIVE = "pref_driver_store_archive";

    // State of the connection (MainActivity listens to the first five)
    private static final String KEY_TAKE_BREAK = "pref_take_a_break";
    private static final String KEY_SESSION_OPENED = "pref_is_session_opened";
    private static final String KEY_CURRENT_ORDER_ID = "pref_current_order_id";
    private static final String KEY_BANNED = "pref_banned";
    private static final String KEY_IN_DANGER = "pref_in_danger";
    private static final String KEY_UNBAN_DATE = "pref_unban_date";
    private static final String KEY_CAR_TYPE = "pref_car_type";
    private static final String KEY_BROADCAST_ORDER_NOTIFICATION_ACTIVE = "pref_broadcast_order_notification_is_active";
    /**
     * Holds Base64 text of the serialized TaximeterState; the key is removed rather than emptied
     * when there is no state.
     */
    private static final String KEY_TAXIMETER_STATE = "pref_taximeter_state";

    // Settings screens
    private static final String KEY_THEME = "pref_theme";
    private static final String KEY_MAP = "pref_map";
    private static final String KEY_NAVIGATOR = "pref_navigator";
    private static final String KEY_VIBRATE = "pref_vibrate";
    private static final String KEY_NOTIFY_PARKING_MOVING = "pref_notify_parking_moving";
    private static final String KEY_SHOW_DRIVER_PARKINGS = "pref_show_driver_parkings";
    private static final String KEY_ACCEPT_ORDER_MAP_VISIBLE = "pref_accept_order_map_visible";
    private static final String KEY_CONFIRM_ACTIONS = "pref_confirm_actions";
    private static final String KEY_PERSONAL_ORDER_SOUND = "pref_personal_order_sound";
    private static final String KEY_LIVE_NOW_SOUND = "pref_live_now_sound";
    private static final String KEY_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER = "pref_type_notifications_for_broadcast_order";
    private static final String KEY_LIFETIME_NOTIFICATIONS_FOR_BROADCAST_ORDER = "pref_lifetime_notifications_for_broadcast_order";
    private static final String KEY_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER = "pref_max_notifications_for_broadcast_order";
    private static final String KEY_PAUSE_NOTIFICATIONS_FOR_BROADCAST_ORDER = "pref_pause_notifications_for_broadcast_order";

    // Values of the list preferences
    private static final String THEME_LIGHT = "Light";
    private static final String THEME_DARK = "Dark";
    private static final String MAP_OSM = "OpenStreetMap";
    private static final String MAP_YANDEX = "Yandex";

    // Defaults of the settings screens
    private static final String DEFAULT_THEME = THEME_LIGHT;
    private static final String DEFAULT_MAP = MAP_OSM;
    private static final String DEFAULT_NAVIGATOR = "Google"; // neither Yandex nor OsmAnd: Google Maps
    private static final boolean DEFAULT_VIBRATE = true;
    private static final boolean DEFAULT_NOTIFY_PARKING_MOVING = true;
    private static final boolean DEFAULT_SHOW_DRIVER_PARKINGS = true;
    private static final boolean DEFAULT_ACCEPT_ORDER_MAP_VISIBLE = true;
    private static final boolean DEFAULT_CONFIRM_ACTIONS = true;
    // 0 - none, 1 - toast only, 2 - fullscreen accept screen
    private static final int DEFAULT_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER = 1;
    private static final int DEFAULT_LIFETIME_NOTIFICATIONS_FOR_BROADCAST_ORDER = 15; // seconds
    private static final int DEFAULT_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER = 1;
    private static final int DEFAULT_PAUSE_NOTIFICATIONS_FOR_BROADCAST_ORDER = 60; // seconds

    // Defaults of the dispatch server config
    private static final int DEFAULT_MAX_ALLOWED_PARKS = 1;
    private static final int DEFAULT_APPLY_ORDER_TIMEOUT = 15; // seconds
    /**
     * Also the value getRoundPrice returns for a stored step of zero or less.
     */
    private static final float DEFAULT_ROUND_PRICE = 1.0f;

    private final SharedPreferences preferences;
    /**
     * One Gson instance serves the City and Company JSON; it can be reused across calls.
     */
    private final Gson gson = new Gson();

    public Preferences(Context context) {
        // getDefaultSharedPreferences gives the same file to every Preferences instance, so
        // instances see each other's writes.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the underlying file, for example to register an OnSharedPreferenceChangeListener on
     * the keys of this class.
     */
    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * Writes the default value of every setting of the settings screens that has none yet.
     */
    public void setDefaults() {
        // All defaults go into one editor and are applied together; putDefault skips keys already
        // present, so the driver's choices survive and a second call changes nothing.
        SharedPreferences.Editor editor = preferences.edit();
        putDefault(editor, KEY_THEME, DEFAULT_THEME);
        putDefault(editor, KEY_MAP, DEFAULT_MAP);
        putDefault(editor, KEY_NAVIGATOR, DEFAULT_NAVIGATOR);
        putDefault(editor, KEY_VIBRATE, DEFAULT_VIBRATE);
        putDefault(editor, KEY_NOTIFY_PARKING_MOVING, DEFAULT_NOTIFY_PARKING_MOVING);
        putDefault(editor, KEY_SHOW_DRIVER_PARKINGS, DEFAULT_SHOW_DRIVER_PARKINGS);
        putDefault(editor, KEY_ACCEPT_ORDER_MAP_VISIBLE, DEFAULT_ACCEPT_ORDER_MAP_VISIBLE);
        putDefault(editor, KEY_CONFIRM_ACTIONS, DEFAULT_CONFIRM_ACTIONS);
        // Both sound settings start at the system default notification sound, saved as its URI
        // text.
        putDefault(editor, KEY_PERSONAL_ORDER_SOUND, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        putDefault(editor, KEY_LIVE_NOW_SOUND, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        // The four broadcast-order numbers are written as strings, since the screens keep them in
        // list or text preferences; getIntFromString parses them back, e.g. "15" gives 15.
        putDefault(editor, KEY_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER,
                String.valueOf(DEFAULT_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER));
        putDefault(editor, KEY_LIFETIME_NOTIFICATIONS_FOR_BROADCAST_ORDER,
                String.valueOf(DEFAULT_LIFETIME_NOTIFICATIONS_FOR_BROADCAST_ORDER));
        putDefault(editor, KEY_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER,
                String.valueOf(DEFAULT_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER));
        putDefault(editor, KEY_PAUSE_NOTIFICATIONS_FOR_BROADCAST_ORDER,
                String.valueOf(DEFAULT_PAUSE_NOTIFICATIONS_FOR_BROADCAST_ORDER));
        editor.apply();
    }

    /**
     * Clears the state that belongs to one connection; the server sends it again after the auth.
     */
    public void reset() {
        // The session, break, SOS and broadcast-notification flags go false in one edit; the
        // current order, ban, unban date and car type are left as they are.
        preferences.edit()
                .putBoolean(KEY_SESSION_OPENED, false)
                .putBoolean(KEY_TAKE_BREAK, false)
                .putBoolean(KEY_IN_DANGER, false)
                .putBoolean(KEY_BROADCAST_ORDER_NOTIFICATION_ACTIVE, false)
                .apply();
    }

    // ---- account ----

    public String getLogin() {
        // An empty string, not null, when no login was stored; NewsletterManager treats empty as
        // not logged in.
        return preferences.getString(KEY_LOGIN, "");
    }

    public void setLogin(String login) {
        // apply returns at once and writes in the background; a read right after already sees the
        // new value from memory.
        preferences.edit().putString(KEY_LOGIN, login).apply();
    }

    public String getPassword() {
        // Empty when no password is stored.
        return preferences.getString(KEY_PASSWORD, "");
    }

    public void setPassword(String password) {
        preferences.edit().putString(KEY_PASSWORD, password).apply();
    }

    public boolean isSavePassword() {
        return preferences.getBoolean(KEY_SAVE_PASSWORD, false);
    }

    public void setSavePassword(boolean savePassword) {
        preferences.edit().putBoolean(KEY_SAVE_PASSWORD, savePassword).apply();
    }

    public int getDriverId() {
        // 0 when no driver id was stored.
        return preferences.getInt(KEY_DRIVER_ID, 0);
    }

    public void setDriverId(int driverId) {
        preferences.edit().putInt(KEY_DRIVER_ID, driverId).apply();
    }

    public City getCity() {
        // Null when no city was saved or its JSON no longer parses into City.
        return fromJson(KEY_CITY, City.class);
    }

    public void setCity(City city) {
        // A null city stores a null string, which SharedPreferences treats as removing the key, so
        // getCity then returns null.
        preferences.edit().putString(KEY_CITY, city != null ? gson.toJson(city) : null).apply();
    }

    public Company getCompany() {
        // Read through fromJson, so a corrupted entry reads as null rather than throwing.
        return fromJson(KEY_COMPANY, Company.class);
    }

    public void setCompany(Company company) {
        // Same JSON round trip as setCity; null clears the entry.
        preferences.edit().putString(KEY_COMPANY, company != null ? gson.toJson(company) : null).apply();
    }

    public boolean isDevMode() {
        // Dev mode switches the three server getters below to the dev settings where those are
        // filled in.
        return preferences.getBoolean(KEY_DEV_MODE, false);
    }

    public void setDevMode(boolean devMode) {
        preferences.edit().putBoolean(KEY_DEV_MODE, devMode).apply();
    }

    // ---- servers: what the app config gave, or the dev settings in dev mode ----

    public String getServerAddress() {
        // Example: the app config gave address A and dev mode is on with dev address " B ", so the
        // result is "B"; with an empty dev address A remains.
        String address = preferences.getString(KEY_SERVER_ADDRESS, "");
        if (isDevMode()) {
            address = getNonEmptyString(KEY_DEV_SERVER_ADDRESS, address);
        }
        return address;
    }

    public void setServerAddress(String serverAddress) {
        // Sets the app-config value only; in dev mode getServerAddress may still return the dev
        // address.
        preferences.edit().putString(KEY_SERVER_ADDRESS, serverAddress).apply();
    }

    public int getServerPort() {
        // 0 when the app config never gave a port.
        int port = preferences.getInt(KEY_SERVER_PORT, 0);
        if (isDevMode()) {
            // The dev port is kept as text, so it is parsed; a blank or non-numeric entry keeps
            // the app-config port.
            port = getIntFromString(KEY_DEV_SERVER_PORT, port);
        }
        return port;
    }

    public void setServerPort(int serverPort) {
        // Stored as an int, unlike the dev port, which is text.
        preferences.edit().putInt(KEY_SERVER_PORT, serverPort).apply();
    }

    public String getWebServer() {
        String webServer = preferences.getString(KEY_WEB_SERVER, "");
        if (isDevMode()) {
            // Same layering as getServerAddress.
            webServer = getNonEmptyString(KEY_DEV_WEB_SERVER, webServer);
        }
        return webServer;
    }

    public void setWebServer(String webServer) {
        preferences.edit().putString(KEY_WEB_SERVER, webServer).apply();
    }

    // ---- dispatch server config ----

    public int getVersion() {
        // 0 until a dispatch config version has been stored.
        return preferences.getInt(KEY_VERSION, 0);
    }

    public void setVersion(int version) {
        preferences.edit().putInt(KEY_VERSION, version).apply();
    }

    public int getMaxAllowedParks() {
        // Falls back to DEFAULT_MAX_ALLOWED_PARKS, which is 1, until a number is stored.
        return preferences.getInt(KEY_MAX_ALLOWED_PARKS, DEFAULT_MAX_ALLOWED_PARKS);
    }

    public void setMaxAllowedParks(int maxAllowedParks) {
        preferences.edit().putInt(KEY_MAX_ALLOWED_PARKS, maxAllowedParks).apply();
    }

    /**
     * Seconds the driver has to accept an offered order.
     */
    public int getApplyOrderTimeout() {
        // 15 seconds until the dispatch config stores its own timeout.
        return preferences.getInt(KEY_APPLY_ORDER_TIMEOUT, DEFAULT_APPLY_ORDER_TIMEOUT);
    }

    public void setApplyOrderTimeout(int applyOrderTimeout) {
        preferences.edit().putInt(KEY_APPLY_ORDER_TIMEOUT, applyOrderTimeout).apply();
    }

    public void setTimezone(String timezone) {
        preferences.edit().putString(KEY_TIMEZONE, timezone).apply();
    }

    public boolean isAllowTakeBreak() {
        // The break, taximeter, archive, rating, finance, illegitimate-order and both store flags
        // start false until a value is stored.
        return preferences.getBoolean(KEY_ALLOW_TAKE_BREAK, false);
    }

    public void setAllowTakeBreak(boolean allowTakeBreak) {
        preferences.edit().putBoolean(KEY_ALLOW_TAKE_BREAK, allowTakeBreak).apply();
    }

    public boolean isTaximeterEnabled() {
        return preferences.getBoolean(KEY_TAXIMETER_ENABLED, false);
    }

    public void setTaximeterEnabled(boolean taximeterEnabled) {
        preferences.edit().putBoolean(KEY_TAXIMETER_ENABLED, taximeterEnabled).apply();
    }

    public boolean isShowParkings() {
        // Unlike those flags, showing parkings and showing drivers on the map default to true.
        return preferences.getBoolean(KEY_SHOW_PARKINGS, true);
    }

    public void setShowParkings(boolean showParkings) {
        preferences.edit().putBoolean(KEY_SHOW_PARKINGS, showParkings).apply();
    }

    /**
     * Seconds without traffic after which the connection is checked (0 - not given).
     */
    public int getIdleTimeout() {
        return preferences.getInt(KEY_IDLE_TIMEOUT, 0);
    }

    public void setIdleTimeout(int idleTimeout) {
        preferences.edit().putInt(KEY_IDLE_TIMEOUT, idleTimeout).apply();
    }

    /**
     * Meters from the client's address within which the driver may report arrival (0 - any).
     */
    public int getArrivedStateDistance() {
        return preferences.getInt(KEY_ARRIVED_STATE_DISTANCE, 0);
    }

    public void setArrivedStateDistance(int arrivedStateDistance) {
        preferences.edit().putInt(KEY_ARRIVED_STATE_DISTANCE, arrivedStateDistance).apply();
    }

    /**
     * Meters from the last destination within which the driver may close the order (0 - any).
     */
    public int getDoneStateDistance() {
        return preferences.getInt(KEY_DONE_STATE_DISTANCE, 0);
    }

    public void setDoneStateDistance(int doneStateDistance) {
        preferences.edit().putInt(KEY_DONE_STATE_DISTANCE, doneStateDistance).apply();
    }

    /**
     * Minutes that a trip has to last at least (0 - any).
     */
    public int getTravelMinTime() {
        return preferences.getInt(KEY_TRAVEL_MIN_TIME, 0);
    }

    public void setTravelMinTime(int travelMinTime) {
        preferences.edit().putInt(KEY_TRAVEL_MIN_TIME, travelMinTime).apply();
    }

    public String getCurrency() {
        // Empty string when no currency was stored.
        return preferences.getString(KEY_CURRENCY, "");
    }

    public void setCurrency(String currency) {
        preferences.edit().putString(KEY_CURRENCY, currency).apply();
    }

    public boolean isArchiveEnabled() {
        return preferences.getBoolean(KEY_ARCHIVE_ENABLED, false);
    }

    public void setArchiveEnabled(boolean archiveEnabled) {
        preferences.edit().putBoolean(KEY_ARCHIVE_ENABLED, archiveEnabled).apply();
    }

    public boolean isRatingEnabled() {
        return preferences.getBoolean(KEY_RATING_ENABLED, false);
    }

    public void setRatingEnabled(boolean ratingEnabled) {
        preferences.edit().putBoolean(KEY_RATING_ENABLED, ratingEnabled).apply();
    }

    public boolean isFinOperationsEnabled() {
        return preferences.getBoolean(KEY_FIN_OPERATIONS_ENABLED, false);
    }

    public void setFinOperationsEnabled(boolean finOperationsEnabled) {
        preferences.edit().putBoolean(KEY_FIN_OPERATIONS_ENABLED, finOperationsEnabled).apply();
    }

    public boolean isIllegitimateOrder() {
        return preferences.getBoolean(KEY_ILLEGITIMATE_ORDER, false);
    }

    public void setIllegitimateOrder(boolean illegitimateOrder) {
        preferences.edit().putBoolean(KEY_ILLEGITIMATE_ORDER, illegitimateOrder).apply();
    }

    /**
     * The step that prices are rounded to.
     */
    public float getRoundPrice() {
        float roundPrice = preferences.getFloat(KEY_ROUND_PRICE, DEFAULT_ROUND_PRICE);
        // A stored step of zero or less falls back to 1.0, e.g. 0 gives 1.0 while 0.5 stays 0.5,
        // so callers always get a positive step.
        return roundPrice > 0 ? roundPrice : DEFAULT_ROUND_PRICE;
    }

    public void setRoundPrice(float roundPrice) {
        // Any float is stored; the positive check happens on reading.
        preferences.edit().putFloat(KEY_ROUND_PRICE, roundPrice).apply();
    }

    public boolean getRoundPriceUp() {
        // true when the key was never written.
        return preferences.getBoolean(KEY_ROUND_PRICE_UP, true);
    }

    public void setRoundPriceUp(boolean roundPriceUp) {
        preferences.edit().putBoolean(KEY_ROUND_PRICE_UP, roundPriceUp).apply();
    }

    public boolean isShowDriversOnMap() {
        return preferences.getBoolean(KEY_SHOW_DRIVERS_ON_MAP, true);
    }

    public void setShowDriversOnMap(boolean showDriversOnMap) {
        preferences.edit().putBoolean(KEY_SHOW_DRIVERS_ON_MAP, showDriversOnMap).apply();
    }

    public boolean isDriverStore() {
        return preferences.getBoolean(KEY_DRIVER_STORE, false);
    }

    public void setDriverStore(boolean driverStore) {
        preferences.edit().putBoolean(KEY_DRIVER_STORE, driverStore).apply();
    }

    public boolean isDriverStoreArchive() {
        return preferences.getBoolean(KEY_DRIVER_STORE_ARCHIVE, false);
    }

    public void setDriverStoreArchive(boolean driverStoreArchive) {
        preferences.edit().putBoolean(KEY_DRIVER_STORE_ARCHIVE, driverStoreArchive).apply();
    }

    // ---- state of the connection ----

    public boolean isTakeBreak() {
        // Cleared by reset together with the session, SOS and broadcast-notification flags.
        return preferences.getBoolean(KEY_TAKE_BREAK, false);
    }

    public void setTakeBreak(boolean takeBreak) {
        preferences.edit().putBoolean(KEY_TAKE_BREAK, takeBreak).apply();
    }

    public boolean isSessionOpened() {
        return preferences.getBoolean(KEY_SESSION_OPENED, false);
    }

    public void setSessionOpened(boolean sessionOpened) {
        preferences.edit().putBoolean(KEY_SESSION_OPENED, sessionOpened).apply();
    }

    /**
     * Database id (Model.getId()) of the current order, or -1.
     */
    public long getCurrentOrderId() {
        return preferences.getLong(KEY_CURRENT_ORDER_ID, -1L);
    }

    public void setCurrentOrderId(long currentOrderId) {
        // Pass -1 for no current order, the same value read back when nothing is stored.
        preferences.edit().putLong(KEY_CURRENT_ORDER_ID, currentOrderId).apply();
    }

    public boolean isBanned() {
        return preferences.getBoolean(KEY_BANNED, false);
    }

    public void setBanned(boolean banned) {
        preferences.edit().putBoolean(KEY_BANNED, banned).apply();
    }

    public Date getUnbanDate() {
        // -1 means no unban date; any stored time of 0 or more becomes a Date, so
        // setUnbanDate(null) reads back as null.
        long time = preferences.getLong(KEY_UNBAN_DATE, -1L);
        return time >= 0 ? new Date(time) : null;
    }

    public void setUnbanDate(Date unbanDate) {
        // null is stored as -1, the value getUnbanDate reads as no date.
        preferences.edit().putLong(KEY_UNBAN_DATE, unbanDate != null ? unbanDate.getTime() : -1L).apply();
    }

    public boolean isInDanger() {
        return preferences.getBoolean(KEY_IN_DANGER, false);
    }

    public void setInDanger(boolean inDanger) {
        preferences.edit().putBoolean(KEY_IN_DANGER, inDanger).apply();
    }

    /**
     * Database id (Model.getId()) of the car type of the open session, or -1.
     */
    public long getCarType() {
        return preferences.getLong(KEY_CAR_TYPE, -1L);
    }

    public void setCarType(long carType) {
        preferences.edit().putLong(KEY_CAR_TYPE, carType).apply();
    }

    public boolean broadcastOrderNotificationIsActive() {
        return preferences.getBoolean(KEY_BROADCAST_ORDER_NOTIFICATION_ACTIVE, false);
    }

    public void setBroadcastOrderNotificationIsActive(boolean active) {
        // Set back to false by reset.
        preferences.edit().putBoolean(KEY_BROADCAST_ORDER_NOTIFICATION_ACTIVE, active).apply();
    }

    public TaximeterState getTaximeterState() {
        String encoded = preferences.getString(KEY_TAXIMETER_STATE, null);
        // A removed or empty entry means no saved state.
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }
        try {
            // The text is Base64 without line breaks, matching the NO_WRAP encoding in
            // saveTaximeterState; MessagePack rebuilds the TaximeterState from the bytes.
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            return new MessagePack().read(bytes, TaximeterState.class);
        } catch (Exception e) {
            Log.e(TAG, "getTaximeterState", e);
            return null;
        }
    }

    public void saveTaximeterState(TaximeterState state) {
        // A null state, or a serialize call that returns null, removes the key.
        byte[] bytes = state != null ? state.serialize() : null;
        SharedPreferences.Editor editor = preferences.edit();
        if (bytes != null) {
            editor.putString(KEY_TAXIMETER_STATE, Base64.encodeToString(bytes, Base64.NO_WRAP));
        } else {
            editor.remove(KEY_TAXIMETER_STATE);
        }
        // commit writes synchronously, so the state is on disk when this returns, unlike the apply
        // of the other setters.
        editor.commit();
    }

    // ---- settings screens ----

    public int getCurrentTheme() {
        // Maps the stored text to a theme style resource id, not to the text itself.
        String theme = preferences.getString(KEY_THEME, DEFAULT_THEME);
        // Any value other than "Dark", in any letter case, gives the light theme.
        return THEME_DARK.equalsIgnoreCase(theme) ? R.style.Theme_MobileDriver_Dark : R.style.Theme_MobileDriver_Light;
    }

    /**
     * "OpenStreetMap" or "Yandex".
     */
    public String getMap() {
        String map = preferences.getString(KEY_MAP, DEFAULT_MAP);
        // Any value other than MAP_YANDEX falls back to MAP_OSM, so only those two constants come
        // out.
        return MAP_YANDEX.equals(map) ? MAP_YANDEX : MAP_OSM;
    }

    public String getNavigator() {
        String navigator = preferences.getString(KEY_NAVIGATOR, DEFAULT_NAVIGATOR);
        return navigator != null ? navigator : DEFAULT_NAVIGATOR;
    }

    public boolean isVibrate() {
        // The settings-screen flags all default to true, matching the values setDefaults writes.
        return preferences.getBoolean(KEY_VIBRATE, DEFAULT_VIBRATE);
    }

    public boolean isNotifyParkingMoving() {
        return preferences.getBoolean(KEY_NOTIFY_PARKING_MOVING, DEFAULT_NOTIFY_PARKING_MOVING);
    }

    public boolean isShowDriverParkings() {
        return preferences.getBoolean(KEY_SHOW_DRIVER_PARKINGS, DEFAULT_SHOW_DRIVER_PARKINGS);
    }

    public boolean isAcceptOrderMapVisible() {
        return preferences.getBoolean(KEY_ACCEPT_ORDER_MAP_VISIBLE, DEFAULT_ACCEPT_ORDER_MAP_VISIBLE);
    }

    public boolean isConfirmActions() {
        return preferences.getBoolean(KEY_CONFIRM_ACTIONS, DEFAULT_CONFIRM_ACTIONS);
    }

    public Uri getPersonalOrderSoundUri() {
        return getSoundUri(KEY_PERSONAL_ORDER_SOUND);
    }

    /**
     * Sound of a broadcast order; its path is empty when the driver chose silence.
     */
    public Uri getLiveNowSoundUri() {
        return getSoundUri(KEY_LIVE_NOW_SOUND);
    }

    /**
     * 0 - none, 1 - toast only, 2 - fullscreen accept screen.
     */
    public int getTypeNotificationsForBroadcastOrder() {
        // Parsed by getIntFromString: stored text "2" gives 2, a blank or non-numeric entry gives
        // 1, and an int written by putInt is read directly.
        return getIntFromString(KEY_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER, DEFAULT_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER);
    }

    /**
     * Seconds that the accept screen of a broadcast order stays.
     */
    public int getLifetimeNotificationsForBroadcastOrder() {
        // Same parsing; 15 when unset or unreadable.
        return getIntFromString(KEY_LIFETIME_NOTIFICATIONS_FOR_BROADCAST_ORDER, DEFAULT_LIFETIME_NOTIFICATIONS_FOR_BROADCAST_ORDER);
    }

    /**
     * How many times one broadcast order is notified.
     */
    public int getMaxNotificationsForBroadcastOrder() {
        // Same parsing; 1 when unset or unreadable.
        return getIntFromString(KEY_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER, DEFAULT_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER);
    }

    /**
     * Seconds between two notifications of broadcast orders.
     */
    public int getPauseNotificationsForBroadcastOrder() {
        // Same parsing; 60 when unset or unreadable.
        return getIntFromString(KEY_PAUSE_NOTIFICATIONS_FOR_BROADCAST_ORDER, DEFAULT_PAUSE_NOTIFICATIONS_FOR_BROADCAST_ORDER);
    }

    // ---- helpers ----

    private Uri getSoundUri(String key) {
        // Reads the sound setting as text and turns it into a Uri.
        String value;
        // A value saved as a type other than string makes getString throw ClassCastException; it
        // is then treated like a missing one.
        try {
            value = preferences.getString(key, null);
        } catch (ClassCastException e) {
            value = null;
        }
        // Only a missing value falls back to the default sound; an empty stored string is not
        // replaced, and Uri.parse turns it into an empty Uri.
        if (value == null) {
            return Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        return Uri.parse(value);
    }

    private <T> T fromJson(String key, Class<T> type) {
        // Generic over the target class; City and Company are both read through here.
        String json = preferences.getString(key, null);
        // Absent or empty text means no object, without calling Gson.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            Log.e(TAG, "fromJson " + key, e);
            return null;
        }
    }

    /**
     * Used for the dev overrides: a dev value counts only when it is not empty.
     */
    private String getNonEmptyString(String key, String defaultValue) {
        String value = preferences.getString(key, null);
        // Null or empty falls back to defaultValue; otherwise the value comes back trimmed.
        return TextUtils.isEmpty(value) ? defaultValue : value.trim();
    }

    /**
     * Reads a number that a list or text preference keeps as a string (or an int put in code).
     */
    private int getIntFromString(String key, int defaultValue) {
        try {
            // Text is tried first: " 30 " trims to 30, and an empty string gives the default.
            String value = preferences.getString(key, null);
            if (TextUtils.isEmpty(value)) {
                return defaultValue;
            }
            return Integer.parseInt(value.trim());
        } catch (ClassCastException e) {
            return preferences.getInt(key, defaultValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void putDefault(SharedPreferences.Editor editor, String key, String value) {
        // Only keys absent from the file get a value; a present key, even one of another type, is
        // left as it is.
        if (!preferences.contains(key)) {
            editor.putString(key, value);
        }
    }

    /**
     * Boolean counterpart of the string overload, with the same rule.
     */
    private void putDefault(SharedPreferences.Editor editor, String key, boolean value) {
        if (!preferences.contains(key)) {
            editor.putBoolean(key, value);
        }
    }
}
