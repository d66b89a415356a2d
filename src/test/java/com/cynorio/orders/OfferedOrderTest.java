package com.cynorio.orders;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.AcceptOrderWithDeliveryTimeData;
import com.cynorio.socket.data.CancelOrderData;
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

/** Job 8: an order the server offers to the driver: accept it with a delivery time, reject it, let it time out. */
@RunWith(RobolectricTestRunner.class)
public class OfferedOrderTest {

    @After
    public void tearDown() {
        Orders.offDuty();
    }

    @Test
    public void theDriverAcceptsAnOfferedOrderWithADeliveryTime() throws Exception {
        Orders.onDuty();
        Orders.moveTo(55.0482, 82.9204);
        int id = Orders.ids(Drive.dispatch.command("order @102 {\"address\":\"Offered 1\",\"price\":350}")).get(0);
        Orders.awaitStarted(AcceptOrderActivity.class);
        Drive.until(() -> Drive.screen().contains("Offered 1") && Drive.screen().contains("Reject(")
                && Drive.screen().contains("Distance to the client"));
        assertTrue(Drive.screen(), Drive.screen().contains("350 RUB"));
        assertTrue(Drive.screen(), Drive.screen().matches("(?s).*\\n  2(\\.\\d+)? km\\n.*"));
        Orders.deliveryButton("15 min").performClick();

        AcceptOrderWithDeliveryTimeData sent = Orders.received(11).body(AcceptOrderWithDeliveryTimeData.class);
        assertEquals(id, (int) sent.orderId);
        assertEquals(15, (int) sent.deliveryTime);
        DispatchServer.Order taken = Drive.dispatch.getOrder(id);
        assertEquals(Orders.DRIVER, taken.driverId);
        assertEquals(15, taken.src.get("deliveryTime").getAsInt());
        long current = Orders.awaitStarted(OrderActivity.class).getLongExtra("extra_order_id", 0);
        assertEquals(current, Drive.app().getPreferences().getCurrentOrderId());
        assertEquals(Order.Status.PERFORMING, Order.get(current).status);
    }

    @Test
    public void aRejectedOfferAndOneLeftToTimeOutAreGivenBackWithTheirReasons() throws Exception {
        Orders.onDuty();
        int rejected = Orders.ids(Drive.dispatch.command("order @102 {\"address\":\"Rejected\"}")).get(0);
        Orders.awaitStarted(AcceptOrderActivity.class);
        Drive.until(() -> Drive.screen().contains("Rejected"));
        Drive.top.findViewById(R.id.order_button_reject).performClick();
        CancelOrderData reason = Orders.received(17).body(CancelOrderData.class);
        assertEquals(rejected, reason.orderId);
        assertEquals(-1, reason.reasonId);
        assertTrue(Drive.top.isFinishing());
        assertNull(Orders.order(rejected));
        assertTrue(Drive.dispatch.getOrder(rejected).rejectedBy.contains(Orders.DRIVER));

        Drive.app().getPreferences().setApplyOrderTimeout(3);
        int ignored = Orders.ids(Drive.dispatch.command("order @102 {\"address\":\"Ignored\"}")).get(0);
        Orders.awaitStarted(AcceptOrderActivity.class);
        Drive.until(() -> Drive.screen().contains("Ignored"));
        reason = Orders.received(17).body(CancelOrderData.class);
        assertEquals(ignored, reason.orderId);
        assertEquals(-2, reason.reasonId);
        Drive.until(() -> Drive.top.isFinishing());
        assertNull(Orders.order(ignored));
        assertTrue("nothing accepted", Orders.noneSent(11, 100));
    }

    @Test
    public void anOrderForLaterIsAcceptedWithoutADeliveryTimeAndBecomesReserved() throws Exception {
        Orders.onDuty();
        int id = Orders.ids(Drive.dispatch.command("order @102 {\"address\":\"Tomorrow morning\",\"date\":\""
                + Orders.in(600) + "\"}")).get(0);
        Orders.awaitStarted(AcceptOrderActivity.class);
        Drive.until(() -> Drive.screen().contains("Tomorrow morning"));
        View accept = Drive.top.findViewById(R.id.order_button_accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertFalse(Drive.screen().contains("5 min"));
        accept.performClick();

        AcceptOrderWithDeliveryTimeData sent = Orders.received(11).body(AcceptOrderWithDeliveryTimeData.class);
        assertEquals(-1, (int) sent.deliveryTime);
        Drive.until(() -> Orders.order(id).kind == Order.Kind.RESERVED);
        assertEquals(Order.Status.ACCEPTED, Orders.order(id).status);
        assertEquals(-1, Drive.app().getPreferences().getCurrentOrderId());
        assertEquals(DispatchServer.STATE_ACCEPTED, Drive.dispatch.getOrder(id).state);
        Drive.open(new Intent(Drive.app(), MainActivity.class));
        Drive.until(() -> "1".equals(Orders.tabCount((AppCompatActivity) Drive.top, "My orders")));
    }
}
