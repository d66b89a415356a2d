/*
 * Drives two orders from outside sources through the stub dispatch console: each is picked from
 * the "All" list and accepted with a delivery-time button. The test then checks the packet the app
 * sends, the order it stores and the tariff it asks for once the console moves the order to state
 * 4. Stored orders are looked up by the local row id that the order screen's intent carries, which
 * is not the server's order number.
 */
package com.cynorio.orders;

import com.cynorio.Drive;
import com.cynorio.db.Order;
import com.cynorio.socket.data.AcceptOrderWithDeliveryTimeData;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Orders of outside services (UpUp, RBT, MultiTaxi) and of the exchange, and their tariffs. */
@RunWith(RobolectricTestRunner.class)
public class ExternalOrdersTest {

    @After
    public void tearDown() {
        Orders.disconnect();
    }

    @Test
    public void anUpUpOrderIsAcceptedConfirmedAndDrivenOnItsOwnTariff() throws Exception {
        Orders.tab(Orders.onDuty(), "All", true);
        // The console replies with the new order's number, and ids() pulls it out of that reply.
        int id = Orders.ids(Orders.say("upup @102 {'address':'UpUp street 1','price':450,'tariff':1}")).get(0);
        Orders.accept("UpUp street 1", "5 min");
        // The "5 min" button becomes a delivery time of 5 in the accept packet, next to the
        // console's order number.
        AcceptOrderWithDeliveryTimeData sent = Orders.received(PacketCode.ACCEPT_UPUP_ORDER).body(AcceptOrderWithDeliveryTimeData.class);
        assertEquals(id, (int) sent.orderId);
        assertEquals(5, (int) sent.deliveryTime);
        Orders.awaitStarted(NotificationActivity.class);
        assertTrue(Drive.screen(), Drive.screen().contains("Your order was confirmed: UpUp street 1"));
        assertEquals("Your request was accepted", ShadowToast.getTextOfLatestToast());
        // The order screen is only awaited, not opened; its extra is the local row id, which must
        // also be the app's current order.
        long current = Orders.awaitStarted(OrderActivity.class).getLongExtra("extra_order_id", 0);
        assertEquals(current, Drive.app().getPreferences().getCurrentOrderId());
        assertEquals(Order.Source.UPUP, Order.get(current).source);
        assertNull(Order.get(current).tariff);   // not the tariff 1 that the order's details name: it waits for its own

        Orders.say("state {'orderId':" + id + ",'state':4}");
        // After the state change the app asks for this order's tariff by sending the bare order
        // number as the packet's value.
        assertEquals(id, Orders.received(PacketCode.UPUP_TARIFF).value.asIntegerValue().getInt());
        // The stored order and the taximeter get the tariff later, so the app runs until both hold
        // one.
        Drive.until(() -> Order.get(current).tariff != null && Drive.app().getTaximeter().getTariff() != null);
        assertEquals(-100, Order.get(current).tariff.tariffId);
        assertEquals("UpUp city", Drive.app().getTaximeter().getTariff().name);
    }

    @Test
    public void anExchangeOrderIsTakenUnderTheNumberTheExchangeGivesAndGetsTheExchangeTariff() throws Exception {
        Orders.tab(Orders.onDuty(), "All", true);
        int id = Orders.ids(Orders.say("exchange @102 {'address':'Exchange lane 2','price':600}")).get(0);
        Orders.accept("Exchange lane 2", "10 min");
        assertEquals(id, (int) Orders.received(PacketCode.EXCHANGE_ORDER_ACCEPT).body(AcceptOrderWithDeliveryTimeData.class).orderId);
        // The order screen's extra is again the local row id, which stays fixed while the server
        // number changes.
        long current = Orders.awaitStarted(OrderActivity.class).getLongExtra("extra_order_id", 0);
        Drive.until(() -> Order.get(current).orderId != id);   // saved after the order screen is asked for
        int renumbered = Order.get(current).orderId;
        // The stub server now holds the order under the new number, assigned to driver 102.
        assertEquals(Orders.DRIVER, Drive.dispatch.getOrder(renumbered).driverId);
        assertEquals(Order.Source.EXCHANGE, Order.get(current).source);
        assertEquals(current, Drive.app().getPreferences().getCurrentOrderId());
        Drive.until(() -> Order.get(current).destinations().size() > 0);

        Orders.say("state {'orderId':" + renumbered + ",'state':4}");
        // The tariff request names the new number, not the one the console first gave.
        assertEquals(renumbered, Orders.received(PacketCode.EXCHANGE_TARIFF).value.asIntegerValue().getInt());
        Drive.until(() -> Order.get(current).tariff != null);
        assertEquals(-300, Order.get(current).tariff.tariffId);
    }
}
