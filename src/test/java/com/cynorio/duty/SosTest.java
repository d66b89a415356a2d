/*
 * Covers SOS in both directions. The driver's own danger button toggles SOS through a
 * confirmation. An SOS the dispatch server raises for another driver opens a danger screen, and
 * from there a follow screen with that driver's marker on a map. The driver's own SOS is checked
 * three ways: the integer in the SOS packet, the button's drawable and the driver record on the
 * server. Private helpers read the drawable's resource id and the first marker title found in the
 * current window.
 */
package com.cynorio.duty;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.ui.activity.DriverFollowActivity;
import com.cynorio.ui.activity.DriverInDangerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver's SOS, and another driver's SOS with following that driver on a map. */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    @After
    public void tearDown() {
        Duty.disconnect();
    }

    @Test
    public void raiseAndDropSos() throws Exception {
        Duty.openSession("101", "1111");
        ImageButton danger = (ImageButton) Drive.top.findViewById(R.id.toolbar_button_danger);
        // The danger button is hidden without an open session, so the click must wait until it
        // shows.
        Drive.until(danger::isShown);

        danger.performClick();
        Duty.dialog();
        // The confirmation text tells which way the toggle goes: the enable text here, the disable
        // text on the second click.
        assertTrue(Drive.screen().contains(Duty.str(R.string.enable_sos)));
        Duty.positive();
        // The SOS packet body is a single integer, 1 to raise the alarm. The button then changes
        // to the on drawable and the server marks driver 101 as in danger.
        assertEquals(1, Drive.dispatch.awaitReceived(PacketCode.SOS_PACKET_CODE, 5000).value.asIntegerValue().getInt());
        Drive.until(() -> icon(danger) == R.drawable.ic_action_danger_on);
        assertTrue(Drive.dispatch.getDriver(101).inDanger);

        Duty.later();
        danger.performClick();
        Duty.dialog();
        assertTrue(Drive.screen().contains(Duty.str(R.string.disable_sos)));
        Duty.positive();
        // The second toggle sends 0, the off drawable returns, and the server clears the danger
        // flag.
        assertEquals(0, Drive.dispatch.awaitReceived(PacketCode.SOS_PACKET_CODE, 5000).value.asIntegerValue().getInt());
        Drive.until(() -> icon(danger) == R.drawable.ic_action_danger_off);
        assertFalse(Drive.dispatch.getDriver(101).inDanger);
    }

    @Test
    public void followDriverInDanger() throws Exception {
        Duty.openSession("101", "1111");
        // The JSON gives no name or car for 205, yet the screen must show both, unlike the third
        // test, which passes them in the command.
        Drive.dispatch.command("sos {\"driverId\":205,\"status\":1}");
        Drive.until(() -> Drive.follow() instanceof DriverInDangerActivity);
        assertTrue(Drive.screen().contains("Pavel Orlov\nHyundai Solaris, blue, E205EE"));

        Drive.top.findViewById(R.id.danger_button_help).performClick();
        Drive.until(() -> Drive.follow() instanceof DriverFollowActivity);
        // Opening the follow screen asks the server for driver 205's location. The marker's title
        // then repeats the danger screen's two lines.
        assertEquals(205, Drive.dispatch.awaitReceived(PacketCode.GET_DRIVER_LOCATION_PACKET_CODE, 5000).value.asIntegerValue().getInt());
        Drive.until(() -> "Pavel Orlov\nHyundai Solaris, blue, E205EE".equals(marker()));

        // Status 0 ends the danger: the follow screen finishes itself, and a toast joins the call
        // sign 205 with the out-of-danger text.
        Drive.dispatch.command("sos {\"driverId\":205,\"status\":0}");
        Drive.until(() -> Drive.top.isFinishing());
        Duty.toast("205" + Duty.str(R.string.driver_out_of_danger));
    }

    /** Two drivers in danger: the older one's notification opens that driver. */
    @Test
    public void eachDangerNotificationOpensItsDriver() throws Exception {
        Duty.openSession("101", "1111");
        Drive.dispatch.command("sos {\"driverId\":205,\"status\":1}");
        Drive.until(() -> Drive.follow() instanceof DriverInDangerActivity);
        // This SOS carries its own name and car, so the screen switches to that driver. Waiting
        // for 310's notification ensures both are posted before 205's is tapped.
        Drive.dispatch.command("sos {\"driverId\":310,\"status\":1,\"driverName\":\"Sergey Volkov\",\"driverCar\":\"Kia Rio\"}");
        Drive.until(() -> Drive.follow() instanceof DriverInDangerActivity && Drive.screen().contains("Sergey Volkov"));
        Drive.until(() -> Drive.notification("310 " + Duty.str(R.string.call_sign_in_danger)) != null);
        Drive.tapNotification("205 " + Duty.str(R.string.call_sign_in_danger));
        Drive.until(() -> Drive.follow() instanceof DriverInDangerActivity && Drive.screen().contains("Pavel Orlov"));
    }

    /**
     * Returns the resource id that the button's current drawable was created from, read through
     * the Robolectric shadow, so the on and off icons can be compared by id.
     */
    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Title of the marker on the follow map, or null. */
    private static String marker() {
        // Searches from the window's decor view, since no view id is used to reach the map.
        // Returns the title of the first Marker overlay, or null when there is no map or no
        // marker.
        MapView map = find(Drive.top.getWindow().getDecorView());
        if (map != null) {
            for (Overlay overlay : map.getOverlays()) {
                if (overlay instanceof Marker) {
                    return ((Marker) overlay).getTitle();
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search of the view tree, with children visited in index order. The first MapView
     * found is returned, or null if the subtree has none.
     */
    private static MapView find(View view) {
        if (view instanceof MapView) {
            return (MapView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView map = find(((ViewGroup) view).getChildAt(i));
                if (map != null) {
                    return map;
                }
            }
        }
        return null;
    }
}
