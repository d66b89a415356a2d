/*
 * Decides, for one broadcast order, whether to hide it (isFilter) and whether to accept it
 * automatically (isAutoAccept). It uses the per-tab FilterPreferences of the tab that matches the
 * order type. When no tab matches, both answers are false. Radius, destination and price are
 * checked in that order, and the first check that rejects the order returns true.
 */
package com.cynorio.filter;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.db.OrderTab;
import com.cynorio.location.LocationUtils;
import com.cynorio.socket.data.OrderData;

import java.util.Set;

public class BroadcastOrderFilter {

    private final App app;
    private OrderData order;
    private final OrderTab tab;

    private final FilterPreferences preferences;

    public BroadcastOrderFilter(App app, OrderData order) {
        this.app = app;
        this.order = order;
        this.tab = OrderTab.getByOrderType(order.getOrderType());
        // Tab id 0 is used when no tab matches, though both methods return false before reading it
        // in that case.
        preferences = new FilterPreferences(app, tab != null ? tab.tabId : 0);
    }

    public boolean isAutoAccept() {
        // Because && binds tighter than ?:, all three conditions together pick between the stored
        // auto-accept value and the default false.
        return tab != null
                && preferences.isAutoAcceptFilterEnabled()
                && preferences.isFilterEnabled() ?
                preferences.isAutoAccept() : FilterPreferences.PREF_FILTER_DEFAULT_AUTO_ACCEPT;
    }

    public boolean isFilter() {

        if (tab == null) {
            return false;
        }

        if (!preferences.isFilterEnabled()) {
            return false;
        }

        if (preferences.isRadiusFilterEnabled()) {
            Location location = app.getLocationManager().getLastLocation();
            int maxDistance = preferences.getRadiusFilter();
            // An unknown last location lets the order pass this check rather than hiding it.
            if (location != null && LocationUtils.distanceBetween(location.getLatitude(), location.getLongitude(), order.getLat(), order.getLng()) > maxDistance) {
                return true;
            }
        }

        if (preferences.isDestinationFilterEnabled()) {
            Set<String> parkings = preferences.getDestinationParkingFilter();
            // An unset or empty parking selection turns the destination check off.
            boolean isParkings = parkings != null && !parkings.isEmpty();
            // Orders with no destination parking are compared as "-1", so they pass only if that
            // sentinel is among the selected ids.
            int parkingId = order.getDestinationParkingId() != null ? order.getDestinationParkingId() : FilterPreferences.NONE_DESTINATION_PARKING;
            if (isParkings && !parkings.contains(String.valueOf(parkingId))) {
                return true;
            }
        }

        if (preferences.isPriceFilterEnabled()) {
            // With zero price and the none-price option on (its default), the price becomes
            // Double.MAX_VALUE and always passes. For example, with a minimum of 200, price 0
            // passes and 150 is hidden. With the option off, zero-price orders are hidden whenever
            // the minimum is above 0.
            double price = order.getPrice() == 0 && preferences.isNonePriceOrders() ? Double.MAX_VALUE : order.getPrice();
            // Price is the last check, so its result is returned directly.
            return price < preferences.getPriceFilter();
        }

        return false;
    }
}
