package com.cynorio.orders;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.cynorio.Drive;
import com.cynorio.db.Order;
import com.cynorio.stub.DispatchServer;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 22: an order the driver takes from the street (MainActivity's menu, confirmation, the server's answer). */
@RunWith(RobolectricTestRunner.class)
public class IllegitimateOrderTest {

    private static final String STREET = "Order from the street";

    @After
    public void tearDown() {
        Orders.offDuty();
    }

    @Test
    public void theDriverTakesAClientFromTheStreetAndDrivesHimOnTheTaximeter() throws Exception {
        AppCompatActivity main = Orders.onDuty();
        Orders.menu(main, STREET);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Orders.received(50);

        Intent orderScreen = Orders.awaitStarted(OrderActivity.class);
        long current = orderScreen.getLongExtra("extra_order_id", 0);
        assertEquals(2, orderScreen.getIntExtra("extra_tab", 0));
        assertEquals(current, Drive.app().getPreferences().getCurrentOrderId());
        Order order = Order.get(current);
        assertEquals(Order.Status.ON_ROUTE, order.status);
        DispatchServer.Order onServer = Drive.dispatch.getOrder(order.orderId);
        assertEquals(Orders.DRIVER, onServer.driverId);
        assertEquals("Street client", order.client);
        Drive.until(() -> Drive.app().getTaximeter().getTariff() != null);
    }

    @Test
    public void theMenuOffersItOnlyOnDutyAndTheServerMayRefuse() throws Exception {
        AppCompatActivity main = Orders.loggedIn();
        assertFalse(Orders.menu(main, null).contains(STREET));
        main.findViewById(com.cynorio.R.id.toolbar_button_session).performClick();
        Drive.until(() -> Drive.app().getPreferences().isSessionOpened());
        Drive.dispatch.command("ban @102 {\"minutes\":5}");
        try {
            Drive.until(() -> Drive.app().getPreferences().isBanned());
            assertTrue(Orders.menu(main, STREET).contains(STREET));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Orders.received(50);
            Drive.until(() -> "This action is not allowed now".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(-1, Drive.app().getPreferences().getCurrentOrderId());
            assertFalse(Orders.wasStarted(OrderActivity.class));
        } finally {
            Drive.dispatch.command("unban @102");
        }
    }
}
