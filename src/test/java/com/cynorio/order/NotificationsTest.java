/*
 * One test walks a logged-in, on-duty driver through dispatcher commands sent with
 * Drive.dispatch.command, and checks what the app shows after each one. The commands produce a
 * notice with a status-bar entry, a rating toast, a taken transfer order whose terms appear on the
 * order screen, and a bank card state that opens a notification screen. Each step waits with
 * Drive.until for the app's reaction before the next command goes out. The orderId field carries
 * the taken order's id into the local database lookup and the bankcard command, and tearDown
 * closes the connection after the test.
 */
package com.cynorio.order;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.Transfer;
import com.cynorio.ui.activity.NotificationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dispatcher's notice, a rating change, a transfer's taximeter and a failed bank card payment. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Set from Steps.takeOffer; used to read the order's Transfer row and to name the order in the
     * bankcard command.
     */
    private int orderId;

    @After
    public void tearDown() throws Exception {
        // Closes the app's client connection, so the test never ends with the connection still
        // open.
        Steps.disconnect();
    }

    @Test
    public void tellsTheDriver() throws Exception {
        // Null means no configuration change: the driver just logs in as 101, gets a location and
        // opens the session.
        Steps.onDuty(null);
        NotificationManager bar = (NotificationManager) Drive.app().getSystemService(Context.NOTIFICATION_SERVICE);

        // "@101" addresses the driver that onDuty logged in.
        Drive.dispatch.command("notify @101 {\"title\":\"Office\",\"message\":\"Bring your papers\"}");
        Drive.until(() -> Drive.follow() instanceof NotificationActivity);
        // The assertion message is the whole screen text, so a failure shows what was on screen.
        assertTrue(Drive.screen(), Drive.screen().contains("Office\n  Bring your papers"));
        assertTrue(inStatusBar(bar, "Office"));
        // Pressing OK must also clear the "Office" entry from the status bar, which the next line
        // checks.
        Drive.top.findViewById(R.id.notification_button_ok).performClick();
        assertFalse(inStatusBar(bar, "Office"));

        Drive.dispatch.command("rating @101 {\"value\":-3,\"rating\":87}");
        // The toast text carries both values of the command: the change of -3 and the new rating
        // of 87.
        Drive.until(() -> "-3 rating points\nYour rating: 87".equals(ShadowToast.getTextOfLatestToast()));

        // a transfer to the airport: its fixed terms replace those of the order type's tariff
        orderId = Steps.takeOffer("{\"address\":\"Lenina 1\",\"orderType\":2,\"carType\":2,\"price\":900,\"transferId\":1,"
                + "\"destinationAddress\":\"Airport\",\"destLat\":55.0090,\"destLng\":82.6510}");
        Drive.top.findViewById(R.id.toolbar_button_take_client).performClick();
        // Confirms the dialog that taking the client opens.
        Steps.ok();
        Drive.until(() -> Drive.screen().contains("Comfort (Airport)"));
        // The 900 comes from the offer's price, but the 30 km and 40 min are in no field of the
        // offer, so they are the transfer's own terms.
        assertTrue(Drive.screen(), Drive.screen().contains("Minimum price\n  900 RUB\n  includes\n  30\n  km\n  and\n  40\n  min"));
        // Compared as doubles with a delta of 0, so the wait time must be exactly 15.
        assertEquals(15, Transfer.getByOrder(Order.getOrderById(orderId)).waitTime, 0);

        Drive.dispatch.command("bankcard {\"orderId\":" + orderId + ",\"state\":3}");
        Drive.until(() -> Drive.follow() instanceof NotificationActivity);
        assertTrue(Drive.screen(), Drive.screen().contains("The bank card payment failed"));
    }

    /**
     * String.valueOf turns a missing title into "null", so a notification without a title is a
     * non-match instead of an exception.
     */
    private static boolean inStatusBar(NotificationManager bar, String title) {
        for (Notification n : shadowOf(bar).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return true;
            }
        }
        return false;
    }
}
