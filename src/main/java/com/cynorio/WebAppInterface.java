package com.cynorio;

import android.location.Location;
import android.webkit.JavascriptInterface;

import com.cynorio.db.Order;
import com.cynorio.utils.Utils;

import java.util.Locale;

/**
 * What a web app (a page of the company shown in a tab or from a menu) may ask the app,
 * as {@code window.android.*} from its JavaScript.
 */
public class WebAppInterface {

    private final App app;

    public WebAppInterface(App app) {
        this.app = app;
    }

    /** The driver's id. */
    @JavascriptInterface
    public String getDriverId() {
        return String.valueOf(app.getPreferences().getDriverId());
    }

    /** The driver's login (call sign). */
    @JavascriptInterface
    public String getLogin() {
        return app.getPreferences().getLogin();
    }

    /** The server id of the order the driver works now, 0 if none. */
    @JavascriptInterface
    public int getCurrentOrderId() {
        Order order = Order.get(app.getPreferences().getCurrentOrderId());
        return order != null ? order.orderId : 0;
    }

    /** The last known location as JSON {@code {"lat":..,"lng":..}}, or null if unknown. */
    @JavascriptInterface
    public String getLocation() {
        Location location = app.getLocationManager().getLastLocation();
        if (location == null) {
            return null;
        }
        return String.format(Locale.US, "{\"lat\":%.6f,\"lng\":%.6f}",
                location.getLatitude(), location.getLongitude());
    }

    /** Shows a short message to the driver. */
    @JavascriptInterface
    public void showToast(String text) {
        Utils.makeToast(app, text);
    }
}
