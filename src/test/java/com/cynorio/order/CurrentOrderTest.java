/*
 * Robolectric test of working an accepted order up to its cancellation. The order types are saved
 * as JSON at the start and restored in tearDown, because onDuty switches callToClient from 1 to 2.
 * A maps activity with a google.navigation filter is registered so navigation intents have a
 * target. Their URIs carry coordinates with six decimals. The map tab's first Polyline follows the
 * route, including after the dispatcher moves the destination. The driver then calls the client,
 * arrives, takes the client and cancels with a reason.
 */
package com.cynorio.order;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.stub.DispatchServer;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver works the accepted order, from its details to the client in the car, and cancels it. */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrderTest {

    private int orderId;
    private String types;

    @After
    public void tearDown() throws Exception {
        Steps.disconnect();
        // Restores the order types captured at the start, so the next test does not inherit
        // callToClient 2.
        Drive.dispatch.command("config {\"orderTypes\":" + types + "}");
    }

    @Test
    public void worksAndCancelsTheOrder() throws Exception {
        Drive.servers();
        // The types are read before onDuty changes them. Both the changed config and the restore
        // in tearDown build on this JSON.
        types = new Gson().toJson(Drive.dispatch.getData().config().orderTypes);
        // city orders: the driver calls the client from the phone
        Steps.onDuty("{\"orderTypes\":" + types.replace("\"callToClient\":1", "\"callToClient\":2") + "}");
        orderId = Steps.takeOffer("{\"address\":\"Lenina 1\",\"carType\":1,\"destinationAddress\":\"Gogolya 5\","
                + "\"destLat\":55.04,\"destLng\":82.93,\"phoneNumber\":\"+79130000001\"}");
        assertTrue(Drive.screen(), Drive.screen().contains("Lenina 1\n  To\n  Gogolya 5"));
        assertTrue(Drive.screen(), Drive.screen().contains("Client: Client\n  +79130000001"));

        // the navigator of the driver's choice builds the route to the client's address, or to the chosen one
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        // Without an activity that matches a google.navigation view intent, the navigation intent
        // would have no target to resolve to.
        shadowOf(Drive.app().getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(Drive.app().getPackageManager()).addIntentFilterForActivity(maps, filter);
        Drive.top.findViewById(R.id.order_details_textView_addressFrom).performClick();
        // The address tap first opens a dialog, which is confirmed before the navigation intent
        // starts.
        Steps.ok();
        // The coordinates are formatted with six decimals, for example 82.9204 as 82.920400.
        assertEquals(Uri.parse("google.navigation:q=55.030200,82.920400"), shadowOf(Drive.app()).getNextStartedActivity().getData());

        // the map tab draws the route that the routing stand-in gives, from the client to the destination
        ((AppCompatActivity) Drive.top).getSupportActionBar().setSelectedNavigationItem(OrderActivity.MAP_TAB_INDEX);
        // route() is null until the map adds its overlay, and the route needs at least two points
        // to have an end.
        Drive.until(() -> route() != null && route().getPoints().size() > 1);
        // The last point of the route lies at the destination latitude 55.04, within 1e-4.
        assertEquals(55.04, route().getPoints().get(route().getPoints().size() - 1).getLatitude(), 1e-4);

        Drive.top.findViewById(R.id.toolbar_button_navigator).performClick();
        // Choosing the destination row leads to Gogolya 5 instead of the client's address.
        Steps.pick("Gogolya 5");
        assertEquals(Uri.parse("google.navigation:q=55.040000,82.930000"), shadowOf(Drive.app()).getNextStartedActivity().getData());

        // the dispatcher moves the destination west of Greenwich: the map in view draws the new route, its row leads there
        Drive.dispatch.command("update-order {\"orderId\":" + orderId + ",\"destLat\":51.5,\"destLng\":-0.12}");
        // A negative longitude at the route's end shows the map redrew the route for 51.5, -0.12.
        Drive.until(() -> route().getPoints().get(route().getPoints().size() - 1).getLongitude() < 0);
        // The change of destination also starts a NotificationActivity for the driver.
        assertEquals(NotificationActivity.class.getName(), shadowOf(Drive.app()).getNextStartedActivity().getComponent().getClassName());
        ((AppCompatActivity) Drive.top).getSupportActionBar().setSelectedNavigationItem(OrderActivity.ORDER_TAB_INDEX);
        ((ViewGroup) Drive.top.findViewById(R.id.order_details_layout_destinations)).getChildAt(0).performClick();
        Steps.ok();
        // The negative longitude keeps its sign with six decimals: -0.120000.
        assertEquals(Uri.parse("google.navigation:q=51.500000,-0.120000"), shadowOf(Drive.app()).getNextStartedActivity().getData());

        // The device is given telephony before the call item is used, and the resulting intent is
        // checked as ACTION_CALL.
        shadowOf(Drive.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Steps.menu("Call the client");
        Intent call = shadowOf(Drive.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+79130000001"), call.getData());

        Drive.top.findViewById(R.id.toolbar_button_arrived).performClick();
        Steps.ok();
        // The server moves the order to ARRIVED, and the "Arrived" button leaves the screen.
        Drive.until(() -> Steps.order(orderId).state == DispatchServer.STATE_ARRIVED && !Drive.screen().contains("Arrived"));
        Drive.top.findViewById(R.id.toolbar_button_take_client).performClick();
        Steps.ok();
        // Taking the client moves the order to ON_ROUTE, and "Done" appears in the toolbar.
        Drive.until(() -> Steps.order(orderId).state == DispatchServer.STATE_ON_ROUTE && Drive.screen().contains("Done"));

        Steps.menu("Cancel the order");
        Steps.pick("Car broke down");
        // Cancelling with a reason opens a NotificationActivity that shows it. The server marks
        // the order cancelled, and the current order id drops to -1.
        Drive.until(() -> Drive.follow() instanceof NotificationActivity);
        assertEquals(DispatchServer.STATE_CANCELLED, Steps.order(orderId).state);
        assertTrue(Drive.screen(), Drive.screen().contains("Car broke down"));
        assertEquals(-1L, Drive.app().getPreferences().getCurrentOrderId());
    }

    /**
     * Returns the first Polyline overlay of the top activity's MapView, or null while there is
     * none.
     */
    private static Polyline route() {
        MapView map = Steps.find(Drive.top.getWindow().getDecorView(), MapView.class);
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Polyline) {
                return (Polyline) overlay;
            }
        }
        return null;
    }
}
