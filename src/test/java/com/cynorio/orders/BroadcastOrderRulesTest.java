/*
 * Tests how the app filters, auto-accepts and announces broadcast orders that the dispatcher sends
 * to driver 102 with Orders.say. The driver's settings are written straight into the per-tab
 * SharedPreferences files "tab_<id>", or into the app's own preferences, rather than through the
 * screens. shown() is the probe for filtering: it broadcasts the orders, then a final order, and
 * once the final one is stored locally it reports which of the earlier ones were stored too. The
 * notification test cancels the reminder's own schedule and calls its check by hand, so each toast
 * comes from a known call.
 */
package com.cynorio.orders;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynorio.Drive;
import com.cynorio.db.Order;
import com.cynorio.socket.data.AcceptOrderWithDeliveryTimeData;
import com.cynorio.socket.packet.PacketCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of BroadcastOrderFilter, of auto-accept and of the broadcast notification. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastOrderRulesTest {

    @After
    public void tearDown() {
        // Closes the app's connection after each test.
        Orders.disconnect();
    }

    @Test
    public void theFilterKeepsOutOrdersTooFarTooCheapOrToOtherParkings() throws Exception {
        Orders.onDuty();
        // Tab 1's filter: radius 2000, minimum price 300, a zero price let through, and
        // destination parkings 1 and -1 only.
        tab(1).edit().putBoolean("pref_filter_enable", true).putString("pref_filter_radius", "2000")
                .putString("pref_filter_min_price", "300").putBoolean("pref_filter_none_price", true)
                .putStringSet("pref_filter_destination_parking", new HashSet<>(Arrays.asList("1", "-1"))).commit();
        // the server allows no radius filter on the Airport tab, whatever the driver set
        tab(2).edit().putBoolean("pref_filter_enable", true).putString("pref_filter_radius", "10").commit();
        // Coordinates outside tab 1's radius; orders without them pass the radius check.
        String far = "'lat':55.06,'lng':82.95,";
        // Traced against the filter: Near passes; far fails on radius; 100 is under 300; 0 passes
        // as a zero price; parking 2 is not in the set; the far order of type 2 goes to tab 2,
        // which has no radius; the plain 500 passes.
        assertEquals(Arrays.asList(true, false, false, true, false, true, true), shown("["
                + "{'address':'Near','price':500,'destinationParkingId':1},{" + far + "'price':500},{'price':100},"
                + "{'price':0},{'price':500,'destinationParkingId':2},{" + far + "'price':500,'orderType':2},{'price':500}]"));

        // With zero prices no longer let through, the 0 order is dropped and the 500 order stays.
        tab(1).edit().putBoolean("pref_filter_none_price", false).commit();
        assertEquals(Arrays.asList(false, true), shown("[{'price':0},{'price':500}]"));
        tab(1).edit().putBoolean("pref_filter_enable", false).commit();
        // With the filter off, an order that is far, cheap and to parking 2 all at once still gets
        // in.
        assertEquals(Arrays.asList(true), shown("[{" + far + "'price':100,'destinationParkingId':2}]"));
    }

    @Test
    public void onlyAnAcceptableOrderForNowIsAutoAcceptedWhileNoOrderIsCurrentAndARefusalLeavesItNew() throws Exception {
        Orders.onDuty();
        tab(2).edit().putBoolean("pref_filter_enable", true).putBoolean("pref_auto_accept", true).commit();
        // The ban makes the dispatcher refuse the accept the app sends for the next airport order.
        Orders.say("ban @102 {'minutes':5}");
        int refused = Orders.ids(Orders.say("broadcast @102 {'address':'Refused','orderType':2}")).get(0);
        Orders.received(PacketCode.ACCEPT_ORDER_PACKET_CODE);
        // After the refusal the order stays NEW, and the next line checks that no current order
        // was set (-1).
        Drive.until(() -> Orders.order(refused) != null && Orders.order(refused).status == Order.Status.NEW);
        assertEquals(-1, Drive.app().getPreferences().getCurrentOrderId());
        Orders.say("unban @102");
        Drive.run(200);   // the app sends one accept in 100 ms at most, and the refused one was just sent

        // Five orders: one not acceptable, one dated Orders.in(180), two plain airport orders and
        // one non-airport order priced 500. Only index 2, the first airport order that is
        // acceptable and for now, should be accepted.
        List<Integer> ids = Orders.ids(Orders.say("broadcast @102 [{'orderType':2,'acceptable':false},"
                + "{'orderType':2,'date':'" + Orders.in(180) + "'},{'orderType':2},{'orderType':2},{'price':500}]"));
        assertEquals(ids.get(2), Orders.received(PacketCode.ACCEPT_ORDER_PACKET_CODE).body(AcceptOrderWithDeliveryTimeData.class).orderId);
        Drive.until(() -> Drive.app().getPreferences().getCurrentOrderId() == Orders.order(ids.get(2)).getId());
        // After one order is taken, no other accept is sent within 1500 ms.
        assertTrue("one order taken, the others are not asked for", Orders.noneSent(PacketCode.ACCEPT_ORDER_PACKET_CODE, 1500));
        // The orders that were not taken keep their state: the unacceptable one stays NEW and the
        // others stay BROADCAST.
        assertEquals(Order.Status.NEW, Orders.order(ids.get(0)).status);
        assertEquals(Order.Kind.BROADCAST, Orders.order(ids.get(1)).kind);
        assertEquals(Order.Kind.BROADCAST, Orders.order(ids.get(3)).kind);

        // With a current order, a new airport order is still stored but not accepted.
        assertEquals(Arrays.asList(true), shown("{'orderType':2}"));
        assertTrue("the driver has a current order", Orders.noneSent(PacketCode.ACCEPT_ORDER_PACKET_CODE, 1500));
    }

    @Test
    public void aBroadcastOrderIsNotifiedAsOftenAndAsSpacedAsTheSettingsSay() throws Exception {
        Orders.onDuty();
        // Without this the reminder's own timing could add toasts between the counts checked
        // below.
        Drive.app().getOrderReminder().cancelOrderRemind();   // its checks are run here, one at a time
        SharedPreferences settings = Drive.app().getPreferences().getSharedPreferences();
        Orders.say("broadcast @102 {'address':'First'}");
        Drive.until(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("First ("));
        // The second broadcast comes about a second after the first toast, well inside the pause
        // between notifications.
        Drive.run(1100);
        int second = Orders.ids(Orders.say("broadcast @102 {'address':'Second'}")).get(0);
        Drive.until(() -> Orders.order(second) != null);
        Drive.run(300);
        assertEquals("a minute's pause between notifications", 1, ShadowToast.shownToastCount());

        // A pause of "0" lets the next manual check announce the Second order at once.
        settings.edit().putString("pref_pause_notifications_for_broadcast_order", "0").commit();
        Drive.app().getOrderReminder().orderRemindCheck();
        Drive.until(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Second ("));
        // A second check toasts nothing, because each order is notified once by default.
        Drive.app().getOrderReminder().orderRemindCheck();
        Drive.run(300);
        assertEquals("each order once", 2, ShadowToast.shownToastCount());

        // Raising the maximum to 2 lets the First order be announced again.
        settings.edit().putString("pref_max_notifications_for_broadcast_order", "2").commit();
        Drive.app().getOrderReminder().orderRemindCheck();
        Drive.until(() -> ShadowToast.shownToastCount() == 3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("First ("));
    }

    private static SharedPreferences tab(int tabId) {
        // Each tab's filter settings live in a private file named "tab_" plus the tab id, for
        // example "tab_2".
        return Drive.app().getSharedPreferences("tab_" + tabId, Context.MODE_PRIVATE);
    }

    /** Broadcasts the orders, then one that no filter keeps out; which of them the app took in. */
    private static List<Boolean> shown(String orders) throws Exception {
        List<Integer> ids = Orders.ids(Orders.say("broadcast @102 " + orders));
        // Priced 900 with no coordinates, parking or type, so it passes the filters set in these
        // tests.
        int last = Orders.ids(Orders.say("broadcast @102 {'price':900}")).get(0);
        // The final order's arrival marks the point by which the earlier ones have been handled.
        Drive.until(() -> Orders.order(last) != null);
        Boolean[] out = new Boolean[ids.size()];
        for (int i = 0; i < out.length; i++) {
            // An order the app kept out has no local row, so lookup returns null.
            out[i] = Orders.order(ids.get(i)) != null;
        }
        return Arrays.asList(out);
    }
}
