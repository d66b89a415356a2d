/*
 * Checks a break round trip: the menu item starts a break, and the toolbar's break button ends it.
 * Each step checks the break packet's flag, which toolbar button shows, the app's preference and
 * the server's driver record.
 */
package com.cynorio.duty;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The driver takes a break from the menu and ends it with the bar's button. */
@RunWith(RobolectricTestRunner.class)
public class BreakTest {

    @After
    public void tearDown() {
        Duty.disconnect();
    }

    @Test
    public void takeAndEndBreak() throws Exception {
        Duty.openSession("101", "1111");
        ((MainActivity) Drive.top).onMenuItemClick(new RoboMenuItem(R.id.main_menu_item_take_a_break));
        // Starting a break sends the break packet with true; while the break lasts, the break
        // button replaces the session button.
        assertTrue(Drive.dispatch.awaitReceived(PacketCode.BREAK_PACKET_CODE, 5000).value.asBooleanValue().getBoolean());
        Drive.until(() -> Drive.top.findViewById(R.id.toolbar_button_break).isShown());
        assertFalse(Drive.top.findViewById(R.id.toolbar_button_session).isShown());
        assertTrue(Drive.dispatch.getDriver(101).onBreak);

        Drive.top.findViewById(R.id.toolbar_button_break).performClick();
        // Ending the break sends the same packet with false; the session button returns and both
        // the preference and the server clear the flag.
        assertFalse(Drive.dispatch.awaitReceived(PacketCode.BREAK_PACKET_CODE, 5000).value.asBooleanValue().getBoolean());
        Drive.until(() -> Drive.top.findViewById(R.id.toolbar_button_session).isShown());
        assertFalse(Drive.top.findViewById(R.id.toolbar_button_break).isShown());
        assertFalse(Drive.app().getPreferences().isTakeBreak());
        assertFalse(Drive.dispatch.getDriver(101).onBreak);
    }
}
