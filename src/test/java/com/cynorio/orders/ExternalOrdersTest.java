package com.cynorio.orders;

import android.support.v7.app.AppCompatActivity;

import com.cynorio.Drive;
import com.cynorio.db.Order;
import com.cynorio.socket.data.AcceptOrderWithDeliveryTimeData;
import com.cynorio.stub.DispatchServer;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job 21: orders of outside services (UpUp, RBT, MultiTaxi) and of the exchange, and their tariffs. */
@RunWith(RobolectricTestRunner.class)
public class ExternalOrdersTest {

    @After
    public void tearDown() {
        Orders.offDuty();
    }

    @Test
    public void anUpUpOrderIsAcceptedConfirmedAndDrivenOnItsOwnTariff() throws Exception {
        AppCompatActivity main = Orders.onDuty();
        Orders.tab(main, "All");
        int id = Orders.ids(Drive.dispatch.command("upup @102 {\"address\":\"UpUp street 1\",\"price\":450}")).get(0);
        Orders.tapOrder("UpUp street 1");
        Orders.awaitStarted(AcceptOrderActivity.class);
        Drive.until(() -> Drive.screen().contains("5 min"));
        assertTrue(Drive.screen(), Drive.screen().contains("UpUp"));
        Orders.deliveryButton("5 min").performClick();

        AcceptOrderWithDeliveryTimeData sent = Orders.received(52).body(AcceptOrderWithDeliveryTimeData.class);
        assertEquals(id, (int) sent.orderId);
        assertEquals(5, (int) sent.deliveryTime);
        Orders.awaitStarted(NotificationActivity.class);
        assertTrue(Drive.screen(), Drive.screen().contains("Your order was confirmed: UpUp street 1"));
        assertEquals("Your request was accepted", ShadowToast.getTextOfLatestToast());
        long current = Orders.awaitStarted(OrderActivity.class).getLongExtra("extra_order_id", 0);
        assertEquals(current, Drive.app().getPreferences().getCurrentOrderId());
        assertEquals(Order.Source.UPUP, Order.get(current).source);

        Drive.dispatch.command("state {\"orderId\":" + id + ",\"state\":4}");
        assertEquals(id, Orders.received(54).value.asIntegerValue().getInt());
        Drive.until(() -> Order.get(current).tariff != null);
        assertEquals("UpUp city", Order.get(current).tariff.name);
        assertEquals(-100, Order.get(current).tariff.tariffId);
        Drive.until(() -> Drive.app().getTaximeter().getTariff() != null);
        assertEquals("UpUp city", Drive.app().getTaximeter().getTariff().name);
    }

    @Test
    public void anExchangeOrderIsTakenUnderTheNumberTheExchangeGivesAndGetsTheExchangeTariff() throws Exception {
        AppCompatActivity main = Orders.onDuty();
        Orders.tab(main, "All");
        int id = Orders.ids(Drive.dispatch.command("exchange @102 {\"address\":\"Exchange lane 2\",\"price\":600}")).get(0);
        Orders.tapOrder("Exchange lane 2");
        Orders.awaitStarted(AcceptOrderActivity.class);
        Drive.until(() -> Drive.screen().contains("10 min"));
        Orders.deliveryButton("10 min").performClick();

        assertEquals(id, (int) Orders.received(37).body(AcceptOrderWithDeliveryTimeData.class).orderId);
        long current = Orders.awaitStarted(OrderActivity.class).getLongExtra("extra_order_id", 0);
        Order order = Order.get(current);
        assertNotEquals(id, order.orderId);
        DispatchServer.Order renumbered = Drive.dispatch.getOrder(order.orderId);
        assertEquals(Orders.DRIVER, renumbered.driverId);
        assertEquals(Order.Source.EXCHANGE, order.source);
        assertEquals(current, Drive.app().getPreferences().getCurrentOrderId());
        Drive.until(() -> "Exchange lane 2".equals(Order.get(current).address) && Order.get(current).destinations().size() > 0);

        Drive.dispatch.command("state {\"orderId\":" + order.orderId + ",\"state\":4}");
        assertEquals(order.orderId, Orders.received(39).value.asIntegerValue().getInt());
        Drive.until(() -> Order.get(current).tariff != null);
        assertEquals(-300, Order.get(current).tariff.tariffId);
        assertEquals("Exchange", Order.get(current).tariff.name);
    }

    @Test
    public void aMultiTaxiOrderTheServiceRefusesLeavesTheList() throws Exception {
        AppCompatActivity main = Orders.onDuty();
        Orders.tab(main, "All");
        int id = Orders.ids(Drive.dispatch.command("multitaxi @102 {\"address\":\"Multi road 3\"}")).get(0);
        Drive.until(() -> Orders.order(id) != null);
        Drive.dispatch.command("ban @102 {\"minutes\":5}");
        try {
            Drive.until(() -> Drive.app().getPreferences().isBanned());
            Orders.tapOrder("Multi road 3");
            Orders.awaitStarted(AcceptOrderActivity.class);
            Drive.until(() -> Drive.screen().contains("15 min"));
            Orders.deliveryButton("15 min").performClick();
            Orders.received(66);
            Drive.until(() -> "Accepting this order is not allowed".equals(ShadowToast.getTextOfLatestToast()));
            Drive.until(() -> Orders.order(id) == null);
            assertEquals(-1, Drive.app().getPreferences().getCurrentOrderId());
        } finally {
            Drive.dispatch.command("unban @102");
        }
    }
}
