/*
 * Tests how the app handles bans: a driver banned in the server's data, and a ban and unban sent
 * by the dispatcher while the driver is on a break. Each test logs in, waits for the toast and
 * toolbar changes the ban causes, then checks the app's preferences and the server's driver record
 * agree. Refused actions are checked on both sides: the app still sends the request, and the
 * server's state stays unchanged.
 */
package com.cynorio.duty;

import android.widget.ListView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.utils.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A banned driver, and the dispatcher's ban and unban. */
@RunWith(RobolectricTestRunner.class)
public class BanTest {

    @After
    public void tearDown() {
        // Runs after every test, failed ones too, so each test starts without a live client.
        Duty.disconnect();
    }

    /** Driver 103 is banned in the data: told so at log in, and refused a session. */
    @Test
    public void bannedDriver() throws Exception {
        Drive.login("103", "3333");
        // The expected date goes through TimeUtils.getTimeFormat so it matches the formatted text
        // the toast shows.
        String until = TimeUtils.getTimeFormat().format(TimeUtils.stringToDate("2099-01-01 00:00:00"));
        Duty.toast(Duty.str(R.string.you_banned_until, until));
        Drive.until(() -> Drive.top.findViewById(R.id.toolbar_button_banned).isShown());
        // Resetting makes the next wait need a new toast from the click, not the one left over
        // from login.
        ShadowToast.reset();
        Drive.top.findViewById(R.id.toolbar_button_banned).performClick();
        Duty.toast(Duty.str(R.string.you_banned_until, until));

        // The clock is moved on before the session tap; the server then answers with its own
        // refusal text, and neither the app's preference nor the server's record shows an open
        // session.
        Duty.later();
        Drive.top.findViewById(R.id.toolbar_button_session).performClick();
        assertNotNull(Drive.dispatch.awaitReceived(PacketCode.OPEN_SESSION_PACKET_CODE, 5000));
        Duty.toast("Banned until 2099-01-01 00:00:00");
        assertFalse(Drive.app().getPreferences().isSessionOpened());
        assertFalse(Drive.dispatch.getDriver(103).sessionOpen);
    }

    /** The dispatcher bans a driver on a break: the break ends, no break nor parking is allowed, until the unban. */
    @Test
    public void banAndUnban() throws Exception {
        Duty.openSession("101", "1111");
        // main is kept so later lookups still reach this activity.
        MainActivity main = (MainActivity) Drive.top;
        main.onMenuItemClick(new RoboMenuItem(R.id.main_menu_item_take_a_break));
        Drive.until(() -> main.findViewById(R.id.toolbar_button_break).isShown());

        // The ban comes while the break is on; the date the server set for driver 101 is read back
        // to build the expected toast.
        Drive.dispatch.command("ban @101 {\"minutes\":30}");
        Date until = Drive.dispatch.getDriver(101).bannedUntil;
        Duty.toast(Duty.str(R.string.you_banned_until, TimeUtils.getTimeFormat().format(until)));
        Drive.until(() -> main.findViewById(R.id.toolbar_button_banned).isShown()
                && !main.findViewById(R.id.toolbar_button_break).isShown());
        // The unban date is compared in whole seconds, so a difference in milliseconds does not
        // fail the check.
        assertEquals(until.getTime() / 1000, Drive.app().getPreferences().getUnbanDate().getTime() / 1000);

        ShadowToast.reset();
        Drive.dispatch.clearReceived();
        // While banned the app still sends the break request with true; the server refuses, a
        // toast follows, and the break preference stays false.
        main.onMenuItemClick(new RoboMenuItem(R.id.main_menu_item_take_a_break));
        assertTrue(Drive.dispatch.awaitReceived(PacketCode.BREAK_PACKET_CODE, 5000).value.asBooleanValue().getBoolean());
        Duty.toast(Duty.str(R.string.action_not_allowed));
        assertFalse(Drive.app().getPreferences().isTakeBreak());
        // nor a parking
        ShadowToast.reset();
        ListView parkings = (ListView) main.findViewById(android.R.id.list);
        // Position 1 of the parking list is parking 1; the request carries that id, but the
        // server's queue keeps only driver 205.
        parkings.performItemClick(null, 1, parkings.getItemIdAtPosition(1));
        Duty.positive();
        assertEquals(1, Drive.dispatch.awaitReceived(PacketCode.TAKE_PARKING_PACKET_CODE, 5000).value.asIntegerValue().getInt());
        Duty.toast(Duty.str(R.string.action_not_allowed));
        assertEquals(Arrays.asList(205), Drive.dispatch.getQueue(1));

        // After the unban the banned button must hide and the preference must be cleared.
        Drive.dispatch.command("unban @101");
        Duty.toast(Duty.str(R.string.you_unbanned));
        Drive.until(() -> !main.findViewById(R.id.toolbar_button_banned).isShown());
        assertFalse(Drive.app().getPreferences().isBanned());
    }
}
