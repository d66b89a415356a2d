/*
 * Calls the OrderHelper rule checks directly on an Order saved in the local database. The inputs
 * are start times relative to now, pickup and destination rows, distance and time thresholds in
 * the app's preferences, and GPS fixes simulated through the shadow LocationManager.
 * isFarFromClient takes no location, so the expected results follow whichever fix at() pushed
 * last. isFarFromDestination is given the fix as an argument. The steps run in order, because each
 * check depends on the fix and preferences set just before it.
 */
package com.cynorio.order;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cynorio.App;
import com.cynorio.db.Address;
import com.cynorio.db.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** When the driver may start the order, arrive and close it. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    /**
     * The Robolectric application cast to App; its preferences hold the thresholds the rules read.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void refusesStatesTooEarlyTooFarOrTooSoon() {
        Order order = new Order();
        order.date = new Date(System.currentTimeMillis() + 20 * 60000);   // no type: reminded 15 minutes ahead
        order.save();
        // 20 minutes ahead is more than the 15-minute lead, so starting is refused; at 10 minutes
        // ahead it is allowed.
        assertFalse(OrderHelper.canStartPerforming(order));
        order.date = new Date(System.currentTimeMillis() + 10 * 60000);
        assertTrue(OrderHelper.canStartPerforming(order));

        // The pickup and the destination are 0.01 degree apart in each axis, about 1.3 km at this
        // latitude.
        address(order, Address.Type.FROM, 55.03, 82.92);
        address(order, Address.Type.TO, 55.04, 82.93);
        app.getPreferences().setArrivedStateDistance(300);
        app.getPreferences().setDoneStateDistance(300);
        // At the destination this fix is about 1.3 km from the pickup, over the 300 threshold for
        // arriving, and 0 from the destination.
        Location there = at(55.04, 82.93);
        assertTrue(OrderHelper.isFarFromClient(app, order));
        assertFalse(OrderHelper.isFarFromDestination(app, there, order));
        // This fix is 0.001 degree of latitude, about 110 m, from the pickup, and about 1.2 km
        // from the destination.
        Location here = at(55.031, 82.92);
        assertFalse(OrderHelper.isFarFromClient(app, order));
        assertTrue(OrderHelper.isFarFromDestination(app, here, order));
        app.getPreferences().setArrivedStateDistance(0);   // anywhere
        // The returned fix is not used; the call only moves the device back to the destination,
        // about 1.3 km from the pickup.
        at(55.04, 82.93);
        // Still not far at 1.3 km, because a distance of 0 lifts the arrival check.
        assertFalse(OrderHelper.isFarFromClient(app, order));

        app.getPreferences().setTravelMinTime(5);
        // 4 minutes on the route is under the 5-minute minimum, so the trip is too short; 6
        // minutes is not.
        order.onRouteDate = new Date(System.currentTimeMillis() - 4 * 60000);
        assertTrue(OrderHelper.isTravelTooShort(app, order));
        order.onRouteDate = new Date(System.currentTimeMillis() - 6 * 60000);
        assertFalse(OrderHelper.isTravelTooShort(app, order));
    }

    /**
     * Saves a pickup or destination row linked to the order, which is what the distance checks
     * above read.
     */
    private static void address(Order order, Address.Type type, double lat, double lng) {
        Address address = new Address();
        address.order = order;
        address.type = type;
        address.lat = lat;
        address.lng = lng;
        address.save();
    }

    /**
     * Pushes a fix stamped with the current time into the shadow LocationManager and returns it
     * for the checks that take a location.
     */
    private Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return location;
    }
}
