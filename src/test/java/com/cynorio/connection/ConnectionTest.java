/*
 * Robolectric tests of the app's link to the dispatch server, driven through the Drive helpers:
 * log in, send dispatcher commands through Drive.dispatch, then poll with Drive.until until the
 * notification, the local database, the screen or the server's received packets show the expected
 * result. The notification with id 1001 shows the link's state, so each test checks the connected
 * and connecting texts through notificationText. The first two tests run against Drive.dispatch
 * and end the line two ways: a dropped socket, which the app redials, or a disconnect, after which
 * it stays off. The last test swaps in a raw loopback ServerSocket, so it can read the client's
 * frames itself while the server stays silent.
 */
package com.cynorio.connection;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.Driver;
import com.cynorio.preferences.Preferences;
import com.cynorio.service.MainService;
import com.cynorio.socket.packet.DriverLocationPacket;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.stub.DispatchServer;
import com.cynorio.ui.activity.LaunchActivity;
import com.cynorio.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Reads the shadowed NotificationManager and returns null when nothing is posted under id
     * 1001, so one helper both matches the status text and proves the notification is gone.
     */
    private static String notificationText() {
        NotificationManager manager = (NotificationManager) Drive.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1001);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The line drops as a network would drop it: the stand-in closes its end without a word. */
    private static void dropLine(int driverId) throws Exception {
        // The connection field and its close method are private to the server's classes, so
        // reflection is the only way in; getDeclaredMethod searches only the runtime class itself,
        // so close must be declared there.
        Field field = DispatchServer.Driver.class.getDeclaredField("connection");
        field.setAccessible(true);
        Object connection = field.get(Drive.dispatch.getDriver(driverId));
        Method close = connection.getClass().getDeclaredMethod("close");
        close.setAccessible(true);
        close.invoke(connection);
    }

    /** Connected notification, drivers' states, a location report, the idle ack, and a reconnect after the line drops. */
    @Test
    public void keepsTheConnection() throws Exception {
        // Once login returns, the app still has to connect, so the test waits for the connected
        // text rather than reading it at once.
        Drive.login("101", "1111");
        Drive.until(() -> Drive.app().getString(R.string.connected).equals(notificationText()));

        // State 0 should mark driver 205 inactive; the app writes that into its ActiveAndroid
        // Driver table, so the loop polls the database until the row exists and is not active.
        Drive.dispatch.command("driver-state {\"driverId\":205,\"state\":0}");
        Drive.until(() -> {
            Driver driver = new Select().from(Driver.class).where("DriverId = ?", 205).executeSingle();
            return driver != null && !driver.active;
        });

        // The device location is set before the server asks for it; clearing first means
        // awaitReceived can only match the location packet that answers this locate command.
        Drive.location(55.0411, 82.9345);
        Drive.dispatch.clearReceived();
        Drive.dispatch.command("locate @101");
        DispatchServer.Received location = Drive.dispatch.awaitReceived(DriverLocationPacket.CODE, 5000);
        // Latitude is read from the first element of the packet's array, while longitude is
        // checked as the server stored it for driver 101.
        assertEquals(55.0411, location.value.asArrayValue().get(0).asFloatValue().getDouble(), 1e-6);
        assertEquals(82.9345, Drive.dispatch.getDriver(101).lng, 1e-6);

        // The one-second timeout must have reached the preferences before the received list is
        // cleared; only then is an ack within five seconds the idle ack. The finally block puts 60
        // back even when the wait fails.
        Drive.dispatch.command("config {\"idleTimeout\":1}");
        try {
            Drive.until(() -> Drive.app().getPreferences().getIdleTimeout() == 1);
            Drive.dispatch.clearReceived();
            assertNotNull(Drive.dispatch.awaitReceived(PacketCode.ACK_PACKET_CODE, 5000));
        } finally {
            Drive.dispatch.command("config {\"idleTimeout\":60}");
        }

        // Clearing before the drop ensures the AUTH packet awaited below comes from the reconnect,
        // not from the first login.
        Drive.dispatch.clearReceived();
        dropLine(101);
        // The connecting text must show in both the notification and the screen, and then give way
        // to connected once the server sees driver 101 authenticated again.
        Drive.until(() -> Drive.app().getString(R.string.conecting_message).equals(notificationText()));
        Drive.until(() -> Drive.screen().contains(Drive.app().getString(R.string.conecting_message)));
        Drive.until(() -> Drive.dispatch.isAuthenticated(101) && Drive.app().getString(R.string.connected).equals(notificationText()));
        // The until above has already seen the re-authentication, so the one-second timeout only
        // needs to find the packet already stored.
        assertNotNull(Drive.dispatch.awaitReceived(PacketCode.AUTH_PACKET_CODE, 1000));
        Drive.until(() -> !Drive.screen().contains(Drive.app().getString(R.string.conecting_message)));
    }

    /** The server's disconnect ends the connection for good; so does the driver's exit, which tells the server. */
    @Test
    public void disconnectAndExit() throws Exception {
        // Here the server ends the session itself, and the app must not redial.
        Drive.login("101", "1111");
        Drive.dispatch.command("disconnect @101");
        Drive.until(() -> !Drive.dispatch.isAuthenticated(101));
        Drive.dispatch.clearReceived();
        // Six seconds of app time pass with the received list cleared; no AUTH packet, no
        // notification and no connecting text prove the client stayed down.
        Drive.run(6000);
        assertNull(Drive.dispatch.awaitReceived(PacketCode.AUTH_PACKET_CODE, 0));
        assertNull(notificationText());
        assertFalse(Drive.screen().contains(Drive.app().getString(R.string.conecting_message)));

        // The app is launched again and logged in through its own login screen.
        Drive.launch();
        ((EditText) Drive.follow().findViewById(R.id.auth_editText_password)).setText("1111");
        Drive.top.findViewById(R.id.auth_button_login).performClick();
        Drive.until(() -> Drive.follow() instanceof MainActivity);
        Drive.dispatch.clearReceived();
        // Back opens a confirmation dialog tagged "dialog"; the 100 ms run lets it show before its
        // positive button is clicked.
        Drive.top.onBackPressed();
        Drive.run(100);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) Drive.top).getSupportFragmentManager()
                .findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each round of the until polls awaitReceived with a 10 ms timeout, so the loop ends on
        // the first DISCONNECT packet.
        Drive.until(() -> Drive.dispatch.awaitReceived(PacketCode.DISCONNECT_PACKET_CODE, 10) != null);
        Drive.until(() -> !Drive.dispatch.isAuthenticated(101) && notificationText() == null);
        // Exiting finishes MainActivity, and the activity it leads to must be LaunchActivity,
        // which also finishes.
        assertTrue(Drive.top.isFinishing());
        assertTrue(Drive.follow() instanceof LaunchActivity && Drive.top.isFinishing());
    }

    /** Reads one client packet off the line; returns its code. */
    private static byte readPacket(DataInputStream in) throws Exception {
        // The leading unsigned short counts the code byte plus the body, so reading that many
        // bytes leaves the packet code at index 0.
        byte[] packet = new byte[in.readUnsignedShort()];
        in.readFully(packet);
        return packet[0];
    }

    /** A server that goes silent gets an ack after the idle timeout; after twice that the app lets the line go and dials again. */
    @Test
    public void silentServerIsLeftAndDialledAgain() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback with a backlog of one; the
        // 20-second accept timeout makes a client that never dials fail the test instead of
        // hanging it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(20000);
            Preferences preferences = Drive.app().getPreferences();
            preferences.setServerAddress("127.0.0.1");   // as the app config and a configuration with
            preferences.setServerPort(server.getLocalPort()); // idleTimeout 2 leave them
            // An idle timeout of 2 seconds keeps the silence phases short.
            preferences.setIdleTimeout(2);
            // Starting MainService makes the app dial the configured address; the 100 ms run lets
            // the connect begin before accept.
            Drive.app().startService(new Intent(Drive.app(), MainService.class));
            Drive.run(100);
            DataInputStream in = new DataInputStream(server.accept().getInputStream());
            // The server never writes, so the frames are the client's own: AUTH first, then an ACK
            // once the line has been idle.
            assertEquals(PacketCode.AUTH_PACKET_CODE, readPacket(in));
            assertEquals(PacketCode.ACK_PACKET_CODE, readPacket(in));
            // read returning -1 shows the client closed its end; the second accept below is its
            // redial, which starts with AUTH again.
            assertEquals(-1, in.read());
            in = new DataInputStream(server.accept().getInputStream());
            assertEquals(PacketCode.AUTH_PACKET_CODE, readPacket(in));
        } finally {
            // The client is closed in finally so it does not go on dialling the closed port after
            // the test.
            Drive.app().getClient().close();
        }
    }
}
