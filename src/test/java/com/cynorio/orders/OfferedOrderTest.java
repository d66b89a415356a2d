/*
 * Offers orders to driver 102 through the stub console and drives the accept screen in five ways:
 * accepting with a delivery-time button, rejecting, letting the offer run out, accepting an order
 * for later, and picking one of two offer notifications. Each case checks the packet the app
 * sends, what the stub server recorded and whether the order is still stored locally. offer() is
 * the shared start: it sends the order, opens the accept screen and waits until the order's
 * address shows.
 */
package com.cynorio.orders;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.AcceptOrderWithDeliveryTimeData;
import com.cynorio.socket.data.CancelOrderData;
import com.cynorio.socket.packet.CancelOrderPacket;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.stub.DispatchServer;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** An order the server offers to the driver: accept it with a delivery time, reject it, let it time out. */
@RunWith(RobolectricTestRunner.class)
public class OfferedOrderTest {

    @After
    public void tearDown() {
        Orders.disconnect();
    }

    @Test
    public void theDriverAcceptsAnOfferedOrderWithADeliveryTime() throws Exception {
        Orders.onDuty();
        // Moves the driver 0.018 degrees of latitude north of the login fix, about 2 km (0.018 ×
        // ~111 km per degree), before the offer arrives.
        Orders.moveTo(55.0482, 82.9204);
        int id = offer("{'address':'Offered 1','price':350}");
        Drive.until(() -> Drive.screen().contains("Reject(") && Drive.screen().contains("Distance to the client"));
        assertTrue(Drive.screen(), Drive.screen().contains("350 RUB"));
        // The distance must sit on its own line, indented by two spaces, reading 2 km with or
        // without decimals.
        assertTrue(Drive.screen(), Drive.screen().matches("(?s).*\\n  2(\\.\\d+)? km\\n.*"));
        Orders.deliveryButton("15 min").performClick();

        AcceptOrderWithDeliveryTimeData sent = Orders.received(PacketCode.ACCEPT_ORDER_PACKET_CODE).body(AcceptOrderWithDeliveryTimeData.class);
        assertEquals(id, (int) sent.orderId);
        assertEquals(15, (int) sent.deliveryTime);
        assertEquals(Orders.DRIVER, Drive.dispatch.getOrder(id).driverId);
        // The stub server keeps the chosen delivery time, 15, in the order's source data.
        assertEquals(15, Drive.dispatch.getOrder(id).src.get("deliveryTime").getAsInt());
        long current = Orders.awaitStarted(OrderActivity.class).getLongExtra("extra_order_id", 0);
        assertEquals(current, Drive.app().getPreferences().getCurrentOrderId());
        // Accepting with a delivery time makes the order current and PERFORMING at once, unlike
        // the order for later below.
        assertEquals(Order.Status.PERFORMING, Order.get(current).status);
    }

    @Test
    public void aRejectedOfferAndOneLeftToTimeOutAreGivenBackWithTheirReasons() throws Exception {
        Orders.onDuty();
        int rejected = offer("{'address':'Rejected'}");
        // Drive.top is the accept screen that offer() opened.
        Drive.top.findViewById(R.id.order_button_reject).performClick();
        CancelOrderData reason = Orders.received(PacketCode.CANCEL_ORDER_PACKET_CODE).body(CancelOrderData.class);
        assertEquals(rejected, reason.orderId);
        assertEquals(CancelOrderPacket.REASON_DRIVER_REJECT, reason.reasonId);
        assertTrue(Drive.top.isFinishing());
        // Rejecting deletes the order locally, so a lookup by its number returns null.
        assertNull(Orders.order(rejected));
        assertTrue(Drive.dispatch.getOrder(rejected).rejectedBy.contains(Orders.DRIVER));

        // Shortens the time the accept screen waits for the driver before it gives the offer back.
        Drive.app().getPreferences().setApplyOrderTimeout(3);
        int ignored = offer("{'address':'Ignored'}");
        // No button is tapped: the app sends the cancel packet on its own once the timeout runs
        // out.
        reason = Orders.received(PacketCode.CANCEL_ORDER_PACKET_CODE).body(CancelOrderData.class);
        assertEquals(ignored, reason.orderId);
        assertEquals(CancelOrderPacket.REASON_TIMEOUT_REJECT, reason.reasonId);
        Drive.until(() -> Drive.top.isFinishing());
        assertNull(Orders.order(ignored));
        // Checked over a further 100 ms, so an accept sent late would also show.
        assertTrue("nothing accepted", Orders.noneSent(PacketCode.ACCEPT_ORDER_PACKET_CODE, 100));
    }

    @Test
    public void anOrderForLaterIsAcceptedWithoutADeliveryTimeAndBecomesReserved() throws Exception {
        Orders.onDuty();
        // With a date 600 minutes ahead, the accept screen shows a plain accept button and no
        // delivery-time buttons.
        int id = offer("{'address':'Tomorrow morning','date':'" + Orders.in(600) + "'}");
        View accept = Drive.top.findViewById(R.id.order_button_accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertFalse(Drive.screen().contains("5 min"));
        accept.performClick();

        // No delivery time is chosen, so the packet carries -1.
        assertEquals(-1, (int) Orders.received(PacketCode.ACCEPT_ORDER_PACKET_CODE).body(AcceptOrderWithDeliveryTimeData.class).deliveryTime);
        Drive.until(() -> Orders.order(id).kind == Order.Kind.RESERVED);
        assertEquals(Order.Status.ACCEPTED, Orders.order(id).status);
        // The reserved order does not become current; -1 means no current order is set.
        assertEquals(-1, Drive.app().getPreferences().getCurrentOrderId());
        assertEquals(DispatchServer.STATE_ACCEPTED, Drive.dispatch.getOrder(id).state);
        Drive.open(new Intent(Drive.app(), MainActivity.class));
        // MainActivity is opened again so the "My orders" tab count can be read, and it counts the
        // one reserved order.
        Drive.until(() -> "1".equals(Orders.tab((AppCompatActivity) Drive.top, "My orders", false)));
    }

    /** Two offers at once: the older one's notification opens that order. */
    @Test
    public void eachOfferNotificationOpensItsOrder() throws Exception {
        Orders.onDuty();
        long older = Orders.order(offer("{'address':'Offered A'}")).getId();
        Orders.say("order @102 {'address':'Offered B'}");
        // The second offer is sent without offer(), so the accept screen stays on the first one;
        // the wait makes sure both notifications are posted before the tap.
        Drive.until(() -> Drive.notification("Offered B") != null);
        Drive.tapNotification("Offered A");
        // The accept screen that is started carries the older order's local id, not the newer
        // one's.
        assertEquals(older, Orders.awaitStarted(AcceptOrderActivity.class).getLongExtra(AcceptOrderActivity.EXTRA_ID, 0));
        Drive.until(() -> Drive.screen().contains("Offered A"));
    }

    /** The server offers the order to driver 102; the accept screen shows it. */
    private static int offer(String order) throws Exception {
        int id = Orders.ids(Orders.say("order @102 " + order)).get(0);
        Orders.awaitStarted(AcceptOrderActivity.class);
        // Takes the address back out of the order text so it can be waited for on screen: for
        // "{'address':'Offered 1','price':350}" the group gives "Offered 1". Without an address
        // key the whole text is left unchanged, and the wait looks for that instead.
        String address = order.replaceAll(".*'address':'([^']*)'.*", "$1");
        Drive.until(() -> Drive.screen().contains(address));
        return id;
    }
}
