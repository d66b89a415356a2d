/*
 * Checks the order state button on the order screen. The dispatch server offers an order, which is
 * accepted by its first delivery time button. Tapping Arrived must ask for confirmation and send
 * nothing until confirmed. It then sends an order state packet with the order id and the arrived
 * state, and the server's order must reach that state. The teardown deletes the order the test
 * created.
 */
package com.cynorio.extras;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.socket.data.OrderStateData;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.stub.DispatchServer;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.ui.fragment.dialog.ConfirmOrderStateDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderStateButtonTest {

    /**
     * Id of the order the server created. It stays 0 if the test fails before creating one, which
     * tells the teardown there is nothing to delete.
     */
    private int orderId;

    @After
    public void tearDown() {
        Tap.disconnect();
        // Deletes the order only when one was created, so a failed start does not send a delete
        // for id 0.
        if (orderId != 0) {
            Drive.dispatch.command("delete " + orderId);
        }
    }

    @Test
    public void stateButtonAsksFirstThenSendsTheState() throws Exception {
        Drive.login("101", "1111");
        Drive.location(55.0302, 82.9204);
        Drive.top.findViewById(R.id.toolbar_button_session).performClick();
        Drive.until(() -> Drive.app().getPreferences().isSessionOpened());
        String offered = Drive.dispatch.command("order @101 {\"address\": \"Lenina St, 12\", \"parkingId\": 1, \"price\": 200}");
        // The server's reply carries the new order id as its second space-separated word.
        orderId = Integer.parseInt(offered.split(" ")[1]);
        Drive.until(() -> Drive.follow() instanceof AcceptOrderActivity && Drive.screen().contains("5 min"));
        ((ViewGroup) Drive.top.findViewById(R.id.linearLayoutDeliveryTimeButtons)).getChildAt(0).performClick();
        Drive.until(() -> Drive.follow() instanceof OrderActivity && Drive.screen().contains("Arrived"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // a button takes one tap a second
        // Clearing the received packets here means any state packet found later came from this
        // tap.
        Drive.dispatch.clearReceived();
        Drive.top.findViewById(R.id.toolbar_button_arrived).performClick();
        Drive.run(200);
        DialogFragment confirm = (DialogFragment) ((FragmentActivity) Drive.top).getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(confirm instanceof ConfirmOrderStateDialogFragment);
        assertTrue(Drive.screen(), Drive.screen().contains("dialog:\n  Arrived?"));
        // A zero timeout checks the packets already received without waiting, and returns null
        // when none has this code.
        assertNull("nothing sent before the driver confirms",
                Drive.dispatch.awaitReceived(PacketCode.ORDER_STATE_PACKET_CODE, 0));

        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the packet it found, since a lambda cannot
        // assign a local variable.
        DispatchServer.Received[] sent = new DispatchServer.Received[1];
        Drive.until(() -> (sent[0] = Drive.dispatch.awaitReceived(PacketCode.ORDER_STATE_PACKET_CODE, 0)) != null);
        OrderStateData state = sent[0].body(OrderStateData.class);
        assertEquals(orderId, state.orderId);
        assertEquals(DispatchServer.STATE_ARRIVED, state.state);
        // Finally the server's own order record must reach the arrived state, not just have
        // received the packet.
        Drive.until(() -> Drive.dispatch.getOrder(orderId).state == DispatchServer.STATE_ARRIVED);
    }
}
