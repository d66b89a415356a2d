/*
 * Takes a client from the street through MainActivity's menu and its confirmation dialog. It then
 * checks that the app reports the order to the stub server, opens the order screen on the
 * taximeter tab and stores a current order in the ON_ROUTE state.
 */
package com.cynorio.orders;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.cynorio.Drive;
import com.cynorio.db.Order;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** An order the driver takes from the street (MainActivity's menu, confirmation, the server's answer). */
@RunWith(RobolectricTestRunner.class)
public class IllegitimateOrderTest {

    @After
    public void tearDown() {
        Orders.disconnect();
    }

    @Test
    public void theDriverTakesAClientFromTheStreetAndDrivesHimOnTheTaximeter() throws Exception {
        Orders.menu(Orders.onDuty(), "Order from the street");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Orders.received(PacketCode.ILLEGITIMATE_ORDER_PACKET_CODE);

        Intent orderScreen = Orders.awaitStarted(OrderActivity.class);
        long current = orderScreen.getLongExtra("extra_order_id", 0);
        // The order screen is asked to open on its taximeter tab.
        assertEquals(OrderActivity.TAXIMETER_TAB_INDEX, orderScreen.getIntExtra("extra_tab", 0));
        assertEquals(current, Drive.app().getPreferences().getCurrentOrderId());
        Order order = Order.get(current);
        assertEquals(Order.Status.ON_ROUTE, order.status);
        // The stub server has assigned the order to driver 102 under the number stored locally.
        assertEquals(Orders.DRIVER, Drive.dispatch.getOrder(order.orderId).driverId);
        assertEquals("Street client", order.client);
        // The taximeter gets its tariff later, so the test runs the app until it has one.
        Drive.until(() -> Drive.app().getTaximeter().getTariff() != null);
    }
}
