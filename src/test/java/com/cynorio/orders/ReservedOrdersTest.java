/*
 * Sends reserved orders to driver 102 through the stub console and checks how the app lists them,
 * opens their details and reminds the driver of one that is due. The reminder is driven in two
 * ways: by running the app until its timer's first check, or, after cancelOrderRemind(), by
 * calling orderRemindCheck() directly so each check runs exactly when the test wants it. Each
 * reminder opens OrderReminderActivity; its accept starts the order and its reject leads to a list
 * of cancel reasons.
 */
package com.cynorio.orders;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.CancelOrderData;
import com.cynorio.socket.data.OrderStateData;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.stub.DispatchServer;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.ui.activity.OrderReminderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Orders the server keeps for the driver (reserved) and the reminder when one is due.
 * The reminder's timer first checks 30 s after the login; the rules test runs its check at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservedOrdersTest {

    @After
    public void tearDown() {
        Orders.disconnect();
    }

    @Test
    public void reservedOrdersAreListedAndTheDueOneIsRemindedAndStarted() throws Exception {
        AppCompatActivity main = Orders.onDuty();
        Orders.say("reserved @102 [{'address':'Booked soon','date':'" + Orders.in(10) + "'},"
                + "{'address':'Booked tonight','date':'" + Orders.in(300) + "'}]");
        Orders.tab(main, "My orders", true);
        Drive.until(() -> Orders.listOf("Booked tonight") != null);
        // Both orders appear in one list, the sooner one first.
        assertEquals(Arrays.asList("Booked soon", "Booked tonight"), Orders.addresses(Orders.listOf("Booked soon")));
        Drive.until(() -> "2".equals(Orders.tab(main, "My orders", false)));
        Orders.tapOrder("Booked tonight");
        // The second row of the reserved-orders query is expected to be the tonight order, and
        // tapping it makes the app ask for that order's details by number.
        Order tonight = Order.getReservedOrdersQuery().<Order>execute().get(1);
        assertEquals(tonight.orderId, Orders.received(PacketCode.ORDER_DETAILS_PACKET_CODE).value.asIntegerValue().getInt());
        // The order screen's extra is the local row id of that same order.
        assertEquals((long) tonight.getId(), Orders.awaitStarted(OrderActivity.class).getLongExtra("extra_order_id", 0));

        // The app runs only for the time left until 30 s after the login: if 4 s have passed, it
        // runs 26 s; if more than 30 s have passed, it runs 0.
        Orders.runUntilSecondsAfterLogin(30);   // the reminder's first check
        Orders.awaitStarted(OrderReminderActivity.class);
        Drive.until(() -> Drive.screen().contains("Booked soon"));
        // The reminder is for "Booked soon", due in 10 minutes; executeSingle takes the query's
        // first row, which is expected to be that order.
        Order soon = Order.getReservedOrdersQuery().executeSingle();
        Drive.top.findViewById(R.id.order_button_accept).performClick();
        // Accepting the reminder moves the order to performing and sends that state to the server.
        assertEquals(DispatchServer.STATE_PERFORMING, Orders.received(PacketCode.ORDER_STATE_PACKET_CODE).body(OrderStateData.class).state);
        assertEquals(DispatchServer.STATE_PERFORMING, Drive.dispatch.getOrder(soon.orderId).state);
        long current = Orders.awaitStarted(OrderActivity.class).getLongExtra("extra_order_id", 0);
        assertEquals((long) soon.getId(), current);
        // The reminded order becomes current, and its destinations arrive later.
        assertEquals(current, Drive.app().getPreferences().getCurrentOrderId());
        Drive.until(() -> Order.get(current).destinations().size() > 0);
    }

    @Test
    public void theReminderComesOnlyForAnOrderDueWithinItsTypesTimeAndOffersRejectOnlyWhereAllowed() throws Exception {
        Orders.onDuty();
        Drive.app().getOrderReminder().cancelOrderRemind();   // its checks are run here, one at a time
        // City orders are reminded 15 minutes ahead and may be cancelled, airport ones 30 minutes ahead and may not
        Orders.say("reserved @102 [{'address':'City in 20','date':'" + Orders.in(20) + "'},"
                + "{'address':'Airport in 25','orderType':2,'date':'" + Orders.in(25) + "'}]");
        // Both orders must be stored before the first check, or that check could find nothing to
        // remind.
        Drive.until(() -> Order.getReservedOrdersQuery().execute().size() == 2);
        // By the rules above, "City in 20" is not yet due (20 > 15) but "Airport in 25" is (25 <
        // 30), so the first check reminds only the airport order.
        remind("Airport in 25");
        // Airport orders may not be cancelled, so the reminder hides its reject button.
        assertEquals(View.GONE, Drive.top.findViewById(R.id.order_button_reject).getVisibility());
        Drive.app().getOrderReminder().orderRemindCheck();
        Drive.run(300);
        // A second check 300 ms later starts no reminder: the airport order was already reminded
        // and the city one is still 20 minutes away.
        assertFalse("each order is reminded once", Orders.wasStarted(OrderReminderActivity.class));

        Orders.say("reserved @102 {'address':'City in 5','date':'" + Orders.in(5) + "'}");
        Drive.until(() -> Order.getReservedOrdersQuery().execute().size() == 3);
        // The first row of the query is expected to be "City in 5", the soonest order.
        int id = Order.getReservedOrdersQuery().<Order>executeSingle().orderId;
        remind("City in 5");
        Drive.top.findViewById(R.id.order_button_reject).performClick();
        Drive.run(300);
        // Reject opens a dialog of cancel reasons, and the test waits until it lists three.
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        Drive.until(() -> reasons.getListView().getCount() == 3);
        ListView list = reasons.getListView();
        // Picks the second reason, which goes out as reason id 2 and reaches the server as "Car
        // broke down".
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(2, Orders.received(PacketCode.CANCEL_ORDER_PACKET_CODE).body(CancelOrderData.class).reasonId);
        assertEquals("Car broke down", Drive.dispatch.getOrder(id).cancelReason);
        // The app then shows that reason on a notification screen and marks the order CANCELED
        // locally.
        Orders.awaitStarted(NotificationActivity.class);
        assertTrue(Drive.screen(), Drive.screen().contains("Car broke down"));
        Drive.until(() -> Orders.order(id).status == Order.Status.CANCELED);
    }

    /** Two orders reminded one after the other: the older reminder's notification opens its order. */
    @Test
    public void eachReminderNotificationOpensItsOrder() throws Exception {
        Orders.onDuty();
        Drive.app().getOrderReminder().cancelOrderRemind();
        // Both orders fall within the 15 minutes ahead at which city orders are reminded.
        Orders.say("reserved @102 [{'address':'City in 5','date':'" + Orders.in(5) + "'},"
                + "{'address':'City in 10','date':'" + Orders.in(10) + "'}]");
        Drive.until(() -> Order.getReservedOrdersQuery().execute().size() == 2);
        // Each check reminds one order: the first brings "City in 5", the second "City in 10".
        remind("City in 5");
        remind("City in 10");
        Drive.until(() -> Drive.notification("City in 10") != null);
        // With both notifications posted, tapping the older one must open the reminder for its own
        // order.
        Drive.tapNotification("City in 5");
        Orders.awaitStarted(OrderReminderActivity.class);
        Drive.until(() -> Drive.screen().contains("City in 5"));
    }

    /**
     * Runs one reminder check, then waits for the reminder screen to open and show that order's
     * address.
     */
    private static void remind(String address) throws Exception {
        Drive.app().getOrderReminder().orderRemindCheck();
        Orders.awaitStarted(OrderReminderActivity.class);
        Drive.until(() -> Drive.screen().contains(address));
    }
}
