/*
 * Robolectric test of closing an order. A driver goes on duty, takes an offer and picks up the
 * client. The dispatcher then sends bank card states 1 and 2, which show a waiting line and then a
 * paid notification. The driver returns to the order and opens the price dialog, which starts with
 * all 250 RUB in cash. The driver adds a bank card row, fixes two validation errors and confirms.
 * The server then records both payments, and the app clears its current order id.
 */
package com.cynorio.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.PaymentType;
import com.cynorio.socket.data.PaymentData;
import com.cynorio.stub.DispatchServer;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The client pays by bank card through the dispatcher, the driver closes the order with its payments. */
@RunWith(RobolectricTestRunner.class)
public class CloseOrderTest {

    private int orderId;

    @After
    public void tearDown() throws Exception {
        Steps.disconnect();
    }

    @Test
    public void closesTheOrderWithItsPayments() throws Exception {
        // Steps.onDuty takes a JSON fragment of config settings to apply before the driver goes on
        // duty.
        Steps.onDuty("{\"travelMinTime\":0}");
        orderId = Steps.takeOffer("{\"address\":\"Lenina 1\",\"carType\":1,\"price\":250,\"destinationAddress\":\"Lenina 9\","
                + "\"destLat\":55.0310,\"destLng\":82.9210}");
        Drive.top.findViewById(R.id.toolbar_button_take_client).performClick();
        Steps.ok();
        Drive.until(() -> Drive.screen().contains("Done"));

        // State 1 only shows the waiting line in the order screen. State 2 reports success and
        // opens the notification.
        Drive.dispatch.command("bankcard {\"orderId\":" + orderId + ",\"state\":1}");
        Drive.until(() -> Drive.screen().contains("Waiting for the bank card payment…"));
        Drive.dispatch.command("bankcard {\"orderId\":" + orderId + ",\"state\":2}");
        Drive.until(() -> Drive.follow() instanceof NotificationActivity);
        assertTrue(Drive.screen(), Drive.screen().contains("Order paid\n  The bank card payment was successful"));
        Drive.top.findViewById(R.id.notification_button_ok).performClick();
        Drive.open(new Intent(Drive.app(), MainActivity.class));   // the main screen leads back to the order
        Drive.top.findViewById(R.id.toolbar_button_order).performClick();
        // The order screen has caught up once the "Done" button is shown and the waiting line is
        // gone.
        Drive.until(() -> Drive.follow() instanceof OrderActivity && Drive.screen().contains("Done") && !Drive.screen().contains("Waiting"));

        // a fixed price and no taximeter: the price dialog at once, cash for all of it
        Drive.top.findViewById(R.id.toolbar_button_done).performClick();
        Drive.until(() -> Drive.screen().contains("Trip price\n250 RUB\n  Cash\n  250"));
        Steps.press(DialogInterface.BUTTON_NEUTRAL);   // add payment: the bank card takes what cash does not
        LinearLayout payments = (LinearLayout) Steps.dialog().getDialog().findViewById(R.id.order_price_layout_payments);
        // Row 0 is the cash row the dialog started with, and row 1 is the bank card row that was
        // just added.
        assertEquals(2, payments.getChildCount());
        View cash = payments.getChildAt(0);
        View card = payments.getChildAt(1);
        assertEquals("Bank card", ((PaymentType) ((Spinner) card.findViewById(R.id.order_price_Spinner_payment_type)).getSelectedItem()).name);
        ((EditText) cash.findViewById(R.id.order_price_EditText_price)).setText("100");
        ((EditText) card.findViewById(R.id.order_price_EditText_price)).setText(".");
        // The card row holds ".", which the dialog rejects, so it stays open and marks the field.
        Steps.ok();
        assertNotNull(((EditText) card.findViewById(R.id.order_price_EditText_price)).getError());   // not a number
        ((EditText) card.findViewById(R.id.order_price_EditText_price)).setText("150");
        // Cash 100 and card 150 now add up to the 250 price, but the card row still lacks a check
        // number.
        Steps.ok();
        EditText check = (EditText) card.findViewById(R.id.order_price_EditText_check_number);
        assertNotNull(check.getError());   // a bank card payment needs its check number
        check.setText("000123");
        Steps.ok();

        // Both sides must agree: the server marks the order done, and the order screen finishes.
        Drive.until(() -> Steps.order(orderId).state == DispatchServer.STATE_DONE && Drive.top.isFinishing());
        List<PaymentData> paid = Steps.order(orderId).done.payments;
        assertEquals(2, paid.size());
        // The delta of 0 demands the exact amounts typed, 100 and then 150, in row order.
        assertEquals(100, paid.get(0).price, 0);
        assertEquals(1, paid.get(0).paymentType);
        assertEquals(150, paid.get(1).price, 0);
        assertEquals("000123", paid.get(1).checkNumber);
        // A current order id of -1 means no order is open any more.
        assertEquals(-1L, Drive.app().getPreferences().getCurrentOrderId());
    }
}
