/*
 * Tests parking queues as both the app's list rows and the server's queues show them: taking a
 * parking, leaving one or all, the dispatcher's queue changes, and the limit of two parkings. The
 * row helper turns a visible list row into text like "2: 205, 101 #2": count, queue, then the
 * driver's own position, which is empty when the driver is not queued. The queue helper also
 * checks that the app's DriverParking rows for that parking match the server's queue.
 */
package com.cynorio.duty;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Parking;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.ui.fragment.ParkingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Parking queues, taking a parking and leaving one or all of them. */
@RunWith(RobolectricTestRunner.class)
public class ParkingsTest {

    @After
    public void tearDown() {
        Duty.disconnect();
    }

    @Test
    public void takeAndLeaveParkings() throws Exception {
        Duty.openSession("101", "1111");
        // At the start only 205 waits at Central station, so nothing follows the # mark.
        Drive.until(() -> "1: 205 #".equals(row("Central station")));

        take(1);
        // Taking parking 1 puts 101 at the end, second in line.
        Drive.until(() -> "2: 205, 101 #2".equals(row("Central station")));
        assertEquals(Arrays.asList(205, 101), Drive.dispatch.getQueue(1));
        // the tab counts the driver's parkings, the header the drivers on parkings
        Drive.until(() -> Drive.screen().contains("  Parkings\n  1\n")
                && Drive.screen().contains(Duty.str(R.string.drivers_on_parkings) + "\n  3\n"));
        // While the driver is on a parking, the leave-parkings button replaces the session button.
        Drive.until(() -> Drive.top.findViewById(R.id.toolbar_button_leave_parkings).isShown());
        assertFalse(Drive.top.findViewById(R.id.toolbar_button_session).isShown());

        // my parkings, above the list: a tap there offers to leave that one
        ViewGroup mine = (ViewGroup) Drive.top.findViewById(R.id.parkings_DriverParkingsView);
        // The driver's own parkings view gets one child per parking taken.
        Drive.until(() -> mine.getChildCount() == 1);
        mine.getChildAt(0).performClick();
        Duty.dialog();
        assertTrue(Drive.screen().contains(Duty.str(R.string.leave_parking)));
        Duty.positive();
        // Leaving one parking goes out as a take-parking request with -1.
        assertEquals(-1, Drive.dispatch.awaitReceived(PacketCode.TAKE_PARKING_PACKET_CODE, 5000).value.asIntegerValue().getInt());
        Drive.until(() -> "1: 205 #".equals(row("Central station")) && mine.getChildCount() == 0);
        assertEquals(Arrays.asList(205), Drive.dispatch.getQueue(1));

        take(1);
        take(2);
        Drive.until(() -> mine.getChildCount() == 2 && "2: 310, 101 #2".equals(row("Airport")));
        // Duty.later comes before the leave-all tap, because the last toolbar tap was too recent.
        Duty.later();
        Drive.top.findViewById(R.id.toolbar_button_leave_parkings).performClick();
        Duty.positive();
        Drive.until(() -> Drive.dispatch.awaitReceived(PacketCode.LEAVE_ALL_PARKINGS_PACKET_CODE, 100) != null);
        // After leave-all, both queues are back to their first drivers and the session button
        // shows again.
        Drive.until(() -> mine.getChildCount() == 0 && "1: 310 #".equals(row("Airport")));
        assertEquals(Arrays.asList(205), Drive.dispatch.getQueue(1));
        assertEquals(Arrays.asList(310), Drive.dispatch.getQueue(2));
        assertTrue(Drive.top.findViewById(R.id.toolbar_button_session).isShown());
    }

    /** The queues as the dispatcher changes them: positions shift, drivers leave, the driver's own place. */
    @Test
    public void queueUpdates() throws Exception {
        // Only logged in, without a session, so the tap on the list must be refused with a toast.
        Drive.login("101", "1111");
        Drive.until(() -> "1: 205 #".equals(row("Central station")));
        // no session: the list takes no tap
        list().performItemClick(null, 1, list().getItemIdAtPosition(1));
        Duty.toast(Duty.str(R.string.open_session_to_perform_action));
        Duty.openSession();

        // Each step's expected row follows the server: position 0 inserts at the front, unqueue
        // removes, and a position moves the driver to that index.
        queue("queue {\"parkingId\":1,\"driverId\":101}", "2: 205, 101 #2");
        queue("queue {\"parkingId\":1,\"driverId\":310,\"position\":0}", "3: 310, 205, 101 #3");
        queue("unqueue {\"parkingId\":1,\"driverId\":205}", "2: 310, 101 #2");
        queue("unqueue {\"parkingId\":1,\"driverId\":310}", "1: 101 #1");
        // Once 101 is alone in line at Central station, the app announces it is first there.
        Duty.toast(Duty.str(R.string.first_on_parking, "Central station"));
        queue("queue {\"parkingId\":1,\"driverId\":205,\"position\":0}", "2: 205, 101 #2");
        queue("queue {\"parkingId\":1,\"driverId\":205,\"position\":1}", "2: 101, 205 #1");
        // Parking 3 shows only 205, so 101's position there is empty.
        queue("queue {\"parkingId\":3,\"driverId\":205}", "1: 205 #");

        // two parkings at most: a third one is refused before anything is sent
        take(2);
        // 101 now holds parkings 1 and 2; the tap on row 3 is refused locally, so no take-parking
        // packet arrives within 300 ms.
        Drive.until(() -> "2: 310, 101 #2".equals(row("Airport")));
        Drive.dispatch.clearReceived();
        list().performItemClick(null, 3, list().getItemIdAtPosition(3));
        Duty.positive();
        Duty.toast(Duty.str(R.string.exceeded_max_parking_limit));
        assertNull(Drive.dispatch.awaitReceived(PacketCode.TAKE_PARKING_PACKET_CODE, 300));
    }

    /** A dispatcher's queue change; the row of that parking and the app's table follow the server's queue. */
    private static void queue(String command, String row) throws Exception {
        Drive.dispatch.command(command);
        // The regex pulls the digits after "parkingId": out of the command; for example "queue
        // {\"parkingId\":3,...}" gives 3, which maps to Market square like any id other than 1 or
        // 2.
        int parkingId = Integer.parseInt(command.replaceAll(".*\"parkingId\":(\\d+).*", "$1"));
        String name = parkingId == 1 ? "Central station" : parkingId == 2 ? "Airport" : "Market square";
        Drive.until(() -> row.equals(row(name)));
        List<Integer> local = new ArrayList<>();
        // The queue is rebuilt from the app's own table, in the order drivers() returns, and must
        // equal the server's list.
        for (DriverParking dp : Parking.getByParkingId(parkingId).drivers()) {
            local.add(dp.driver.driverId);
        }
        assertEquals(Drive.dispatch.getQueue(parkingId), local);
    }

    /** Taps a parking of the list (1 the first) and says yes. */
    private static void take(int parkingId) throws Exception {
        // The id doubles as the list position, which matches the rows here because the first
        // parking is at position 1.
        list().performItemClick(null, parkingId, list().getItemIdAtPosition(parkingId));
        Duty.dialog();
        assertTrue(Drive.screen().contains(Duty.str(R.string.take_parking)));
        Duty.positive();
        // The packet's integer must be the tapped parking's id.
        assertEquals(parkingId, Drive.dispatch.awaitReceived(PacketCode.TAKE_PARKING_PACKET_CODE, 5000).value.asIntegerValue().getInt());
    }

    private static ListView list() {
        // The list is looked up from the fragment each time, so callers always get the current
        // ParkingsFragment's view; without that tab the test fails with an AssertionError.
        for (Fragment f : ((FragmentActivity) Drive.top).getSupportFragmentManager().getFragments()) {
            if (f instanceof ParkingsFragment) {
                return ((ParkingsFragment) f).getListView();
            }
        }
        throw new AssertionError("no parkings tab");
    }

    /** "count queue #position" of a parking's row in the list (not in my parkings), or null. */
    private static String row(String name) {
        ListView list = list();
        // Only rows currently laid out are scanned, so a parking scrolled out of view gives null,
        // which the until loops keep waiting on.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows holding the driver's own parkings view are skipped, so only the parking rows of
            // the list match.
            if (row.findViewById(R.id.parkings_DriverParkingsView) == null
                    && name.equals(text(row, R.id.parking_textView_name))) {
                return text(row, R.id.parking_textView_count) + text(row, R.id.parking_textView_queue)
                        + " #" + text(row, R.id.parking_textView_position);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        // Each part of the row is read as displayed text from its TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
