/*
 * Drives driver 102 (Orders.DRIVER) through the broadcast order screens. It covers the lists on
 * the All and Airport tabs, the sort dialog, accepting an order with a delivery time, the filter
 * settings screen that turns on auto-accept, and a list row reused for an order of another car
 * type. The tests act through views and dialogs and wait with Drive.until. They then check the
 * packets the dispatcher received, its record of the order, the app's local Order rows and the
 * activities started.
 */
package com.cynorio.orders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.AcceptOrderWithDeliveryTimeData;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.ui.activity.BroadcastFilterSettingsActivity;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Broadcast orders in their tabs, sorting, the filter screen, accepting one, auto-accept, the sound. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastOrdersTest {

    @After
    public void tearDown() {
        // Closes the app's connection after each test.
        Orders.disconnect();
    }

    @Test
    public void broadcastOrdersAreSortedByDistanceAndOneIsAcceptedWithADeliveryTime() throws Exception {
        AppCompatActivity main = Orders.onDuty();
        // Opens the All tab so that the broadcast list is on screen.
        Orders.tab(main, "All", true);
        String far = Orders.in(1);
        Orders.say("broadcast @102 {'address':'Far away 1','price':300,'date':'" + far + "','lat':55.06,'lng':82.95}");
        Drive.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the address and, in parentheses, characters 11 to 15 of the date string
        // that was sent.
        assertEquals("Far away 1 (" + far.substring(11, 16) + ")", ShadowToast.getTextOfLatestToast());
        Vibrator vibrator = (Vibrator) Drive.app().getSystemService(Context.VIBRATOR_SERVICE);
        // A vibration pattern on the shadow Vibrator shows that the broadcast alert ran.
        assertNotNull("the broadcast sound's vibration", shadowOf(vibrator).getPattern());
        Orders.say("broadcast @102 [{'address':'Near by 2','price':400,'date':'" + Orders.in(2)
                + "','lat':55.031,'lng':82.921},{'address':'Airport 3','orderType':2}]");
        // Called with false, Orders.tab returns a count: 1 on Airport for the type 2 order, and 2
        // on All, which leaves out the type 2 order.
        Drive.until(() -> Orders.listOf("Near by 2") != null && "1".equals(Orders.tab(main, "Airport", false)));
        assertEquals("2", Orders.tab(main, "All", false));
        StickyListHeadersListView list = Orders.listOf("Near by 2");
        // Before any sort is chosen, Far away 1 comes first.
        assertEquals(Arrays.asList("Far away 1", "Near by 2"), Orders.addresses(list));

        list.findViewById(R.id.orders_header_textView_sort).performClick();
        Drive.run(100);
        android.support.v7.app.AlertDialog sort = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = sort.getListView();
        // Choosing the sort dialog's second entry and confirming puts Near by 2 first.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.until(() -> Orders.addresses(Orders.listOf("Near by 2")).equals(Arrays.asList("Near by 2", "Far away 1")));

        // The delivery time chosen here, "10 min", must arrive at the dispatcher as 10 in the
        // accept packet.
        Orders.accept("Near by 2", "10 min");
        AcceptOrderWithDeliveryTimeData sent = Orders.received(PacketCode.ACCEPT_ORDER_PACKET_CODE).body(AcceptOrderWithDeliveryTimeData.class);
        assertEquals(10, (int) sent.deliveryTime);
        assertEquals(Orders.DRIVER, Drive.dispatch.getOrder(sent.orderId).driverId);
        assertEquals("Near by 2", Orders.order(sent.orderId).address);

        // The started OrderActivity names the order in the long extra "extra_order_id", which must
        // be the current order and be PERFORMING.
        long id = Orders.awaitStarted(OrderActivity.class).getLongExtra("extra_order_id", 0);
        assertEquals(id, Drive.app().getPreferences().getCurrentOrderId());
        assertEquals(Order.Status.PERFORMING, Order.get(id).status);
    }

    @Test
    public void theDriverTurnsOnAutoAcceptInTheFilterScreenAndAnAirportOrderIsTakenForHim() throws Exception {
        AppCompatActivity main = Orders.onDuty();
        Orders.tab(main, "Airport", true);
        // Tab id 2 is the Airport tab; its filters button opens that tab's settings screen.
        Orders.broadcastTab(main, 2).getView().findViewById(R.id.broadcast_button_filters).performClick();
        Orders.awaitStarted(BroadcastFilterSettingsActivity.class);
        PreferenceActivity filters = (PreferenceActivity) Drive.top;
        assertTrue(Drive.screen(), Drive.screen().contains("Airport"));
        ListView screen = filters.getListView();
        click(screen, "Use filters");
        click(screen, "Minimum price");
        // The latest dialog is the text box of the Minimum price preference.
        AlertDialog price = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) price.findViewById(android.R.id.edit)).setText("500");
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(screen, "Accept automatically");
        Drive.until(() -> Drive.screen().contains("500 RUB"));
        // Clears the packets received so far, so the wait below sees only the authentication sent
        // after the filter screen closes.
        Drive.dispatch.clearReceived();
        filters.onBackPressed();
        Orders.received(PacketCode.AUTH_PACKET_CODE);
        // Leaving the screen re-authenticates, so the broadcast below waits until the session is
        // open again.
        Drive.until(() -> Drive.app().getPreferences().isSessionOpened() && Drive.dispatch.isAuthenticated(Orders.DRIVER));

        // At 300 the first order is under the new minimum of 500; the 900 order passes and is
        // auto-accepted.
        List<Integer> ids = Orders.ids(Orders.say("broadcast @102 [{'price':300,'orderType':2},"
                + "{'address':'Airport VIP','price':900,'orderType':2}]"));
        AcceptOrderWithDeliveryTimeData sent = Orders.received(PacketCode.ACCEPT_ORDER_PACKET_CODE).body(AcceptOrderWithDeliveryTimeData.class);
        assertEquals(ids.get(1), sent.orderId);
        assertEquals(Orders.DRIVER, Drive.dispatch.getOrder(sent.orderId).driverId);
        Orders.awaitStarted(NotificationActivity.class);
        assertTrue(Drive.screen(), Drive.screen().contains("The order was accepted automatically: Airport VIP"));
        assertTrue(Orders.wasStarted(OrderActivity.class));
        assertEquals("filtered out by the minimum price", null, Orders.order(ids.get(0)));
    }

    /** A car type colour with its alpha; a row the list takes again for an order without a car type. */
    @Test
    public void eachRowShowsTheCarTypeOfItsOwnOrder() throws Exception {
        AppCompatActivity main = Orders.onDuty();
        // Car type 1 gets the name Economy and a colour given with its alpha byte.
        Orders.say("config {'autoTypes':[{'typeId':1,'name':'Economy','color':'#FF4CAF50'}]}");
        // Waits until the app has applied the new configuration version.
        Drive.until(() -> Drive.app().getPreferences().getVersion() == Drive.dispatch.getConfigVersion());
        Orders.tab(main, "All", true);
        int typed = Orders.ids(Orders.say("broadcast @102 {'address':'Typed 1','carType':1}")).get(0);
        Drive.until(() -> Orders.listOf("Typed 1") != null && Drive.screen().contains("Economy"));
        // Deleting the typed order frees its row, which the list then takes again for the plain
        // order.
        Orders.say("delete " + typed);
        Orders.say("broadcast @102 {'address':'Plain 2'}");
        Drive.until(() -> Orders.listOf("Plain 2") != null && Orders.listOf("Typed 1") == null);
        // Lets the list redraw, so that a reused row still showing Economy would be caught.
        Drive.run(200);
        assertFalse(Drive.screen(), Drive.screen().contains("Economy"));
    }

    /** The driver taps the preference with that title. */
    private static void click(ListView screen, String title) {
        // Matches by prefix of each item's text and taps only the first match.
        for (int i = 0; i < screen.getAdapter().getCount(); i++) {
            if (screen.getAdapter().getItem(i).toString().startsWith(title)) {
                screen.performItemClick(screen.getChildAt(i), i, screen.getAdapter().getItemId(i));
                Drive.run(100);
                return;
            }
        }
        // Fails with the screen text when no preference matches.
        throw new AssertionError("no preference " + title + "; screen: " + Drive.screen());
    }
}
