package com.cynorio.orders;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynorio.Drive;
import com.cynorio.db.Order;
import com.cynorio.socket.data.AcceptOrderWithDeliveryTimeData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of BroadcastOrderFilter and of auto-accept, through broadcasts the app receives. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastOrderRulesTest {

    @After
    public void tearDown() {
        Orders.offDuty();
    }

    @Test
    public void theFilterKeepsOutOrdersTooFarTooCheapOrToOtherParkings() throws Exception {
        Orders.onDuty();
        tab(1).edit().putBoolean("pref_filter_enable", true).putString("pref_filter_radius", "2000")
                .putString("pref_filter_min_price", "300").putBoolean("pref_filter_none_price", true)
                .putStringSet("pref_filter_destination_parking", new HashSet<>(Arrays.asList("1", "-1"))).commit();
        // the Airport tab: the server allows no radius filter there, whatever the driver set
        tab(2).edit().putBoolean("pref_filter_enable", true).putString("pref_filter_radius", "10").commit();
        List<Integer> ids = Orders.ids(Drive.dispatch.command("broadcast @102 ["
                + "{\"address\":\"Near\",\"price\":500,\"destinationParkingId\":1},"
                + "{\"address\":\"Too far\",\"price\":500,\"lat\":55.06,\"lng\":82.95},"
                + "{\"address\":\"Too cheap\",\"price\":100},"
                + "{\"address\":\"No price\",\"price\":0},"
                + "{\"address\":\"To another parking\",\"price\":500,\"destinationParkingId\":2},"
                + "{\"address\":\"Airport far\",\"price\":500,\"lat\":55.06,\"lng\":82.95,\"orderType\":2},"
                + "{\"address\":\"Last\",\"price\":500}]"));
        Drive.until(() -> Orders.order(ids.get(6)) != null);
        assertEquals(Arrays.asList(true, false, false, true, false, true), shown(ids.subList(0, 6)));

        tab(1).edit().putBoolean("pref_filter_none_price", false).commit();
        List<Integer> more = Orders.ids(Drive.dispatch.command("broadcast @102 ["
                + "{\"address\":\"No price again\",\"price\":0},{\"address\":\"Last again\",\"price\":500}]"));
        Drive.until(() -> Orders.order(more.get(1)) != null);
        assertNull("no price, and the driver wants no such orders", Orders.order(more.get(0)));

        tab(1).edit().putBoolean("pref_filter_enable", false).commit();
        List<Integer> off = Orders.ids(Drive.dispatch.command("broadcast @102 ["
                + "{\"address\":\"Far, filters off\",\"price\":100,\"lat\":55.06,\"lng\":82.95,\"destinationParkingId\":2}]"));
        Drive.until(() -> Orders.order(off.get(0)) != null);
    }

    @Test
    public void onlyAnAcceptableOrderForNowIsAutoAcceptedAndOnlyWhileNoOrderIsCurrent() throws Exception {
        Orders.onDuty();
        tab(2).edit().putBoolean("pref_filter_enable", true).putBoolean("pref_auto_accept", true).commit();
        List<Integer> ids = Orders.ids(Drive.dispatch.command("broadcast @102 ["
                + "{\"address\":\"Not acceptable\",\"orderType\":2,\"acceptable\":false},"
                + "{\"address\":\"Tonight\",\"orderType\":2,\"date\":\"" + Orders.in(180) + "\"},"
                + "{\"address\":\"Now 1\",\"orderType\":2},"
                + "{\"address\":\"Now 2\",\"orderType\":2},"
                + "{\"address\":\"City order\",\"price\":500}]"));
        AcceptOrderWithDeliveryTimeData sent = Orders.received(11).body(AcceptOrderWithDeliveryTimeData.class);
        assertEquals(ids.get(2), sent.orderId);
        Drive.until(() -> Drive.app().getPreferences().getCurrentOrderId() == Orders.order(ids.get(2)).getId());
        assertTrue("one order taken, the others are not asked for", Orders.noneSent(11, 1500));
        assertEquals(Order.Status.NEW, Orders.order(ids.get(0)).status);
        assertEquals(Order.Kind.BROADCAST, Orders.order(ids.get(1)).kind);
        assertEquals(Order.Kind.BROADCAST, Orders.order(ids.get(3)).kind);

        List<Integer> busy = Orders.ids(Drive.dispatch.command("broadcast @102 [{\"address\":\"Now 3\",\"orderType\":2}]"));
        Drive.until(() -> Orders.order(busy.get(0)) != null);
        assertTrue("the driver has a current order", Orders.noneSent(11, 1500));
        assertEquals(Order.Status.NEW, Orders.order(busy.get(0)).status);
    }

    @Test
    public void anAutoAcceptTheServerRefusesLeavesTheOrderNew() throws Exception {
        Orders.onDuty();
        tab(2).edit().putBoolean("pref_filter_enable", true).putBoolean("pref_auto_accept", true).commit();
        Drive.dispatch.command("ban @102 {\"minutes\":5}");
        try {
            List<Integer> ids = Orders.ids(Drive.dispatch.command("broadcast @102 [{\"address\":\"Refused\",\"orderType\":2}]"));
            Orders.received(11);
            Drive.until(() -> Orders.order(ids.get(0)) != null && Orders.order(ids.get(0)).status == Order.Status.NEW);
            assertEquals(-1, Drive.app().getPreferences().getCurrentOrderId());
        } finally {
            Drive.dispatch.command("unban @102");
        }
    }

    @Test
    public void aBroadcastOrderIsNotifiedAsOftenAndAsSpacedAsTheSettingsSay() throws Exception {
        Orders.onDuty();
        Drive.app().getOrderReminder().cancelOrderRemind();   // its checks are run here, one at a time
        SharedPreferences settings = Drive.app().getPreferences().getSharedPreferences();
        Drive.dispatch.command("broadcast @102 {\"address\":\"First\"}");
        Drive.until(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("First ("));
        Drive.run(1100);
        List<Integer> second = Orders.ids(Drive.dispatch.command("broadcast @102 {\"address\":\"Second\"}"));
        Drive.until(() -> Orders.order(second.get(0)) != null);
        Drive.run(300);
        assertEquals("a minute's pause between notifications", 1, ShadowToast.shownToastCount());

        settings.edit().putString("pref_pause_notifications_for_broadcast_order", "0").commit();
        Drive.app().getOrderReminder().orderRemindCheck();
        Drive.until(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Second ("));
        Drive.app().getOrderReminder().orderRemindCheck();
        Drive.run(300);
        assertEquals("each order once", 2, ShadowToast.shownToastCount());

        settings.edit().putString("pref_max_notifications_for_broadcast_order", "2").commit();
        Drive.app().getOrderReminder().orderRemindCheck();
        Drive.until(() -> ShadowToast.shownToastCount() == 3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("First ("));
    }

    private static SharedPreferences tab(int tabId) {
        return Drive.app().getSharedPreferences("tab_" + tabId, Context.MODE_PRIVATE);
    }

    private static List<Boolean> shown(List<Integer> ids) {
        Boolean[] out = new Boolean[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = Orders.order(ids.get(i)) != null;
        }
        return Arrays.asList(out);
    }
}
