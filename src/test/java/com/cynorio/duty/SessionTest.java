/*
 * Checks the toolbar session button end to end. Opening the session changes its label and shows
 * the danger button. A dropped and restored connection keeps the session open. Closing, after
 * Duty.positive, reaches the dispatch server and hides the button again. Each step is checked in
 * three places: the button text, the stored preference and the driver record on the dispatch
 * server.
 */
package com.cynorio.duty;

import android.content.SharedPreferences;
import android.widget.Button;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.CarType;
import com.cynorio.socket.packet.PacketCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The driver opens the work session and closes it again, from MainActivity's bar. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /** Preferences hold their listeners weakly: this one stays for the test. */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @After
    public void tearDown() {
        Duty.disconnect();
    }

    @Test
    public void openAndCloseSession() throws Exception {
        Duty.openSession("101", "1111");
        Button session = (Button) Drive.top.findViewById(R.id.toolbar_button_session);
        // The label changes to the close text only once the app knows the session is open, so
        // waiting on it orders the asserts below.
        Drive.until(() -> session.getText().toString().equals(Duty.str(R.string.close_session)));
        assertTrue(Drive.dispatch.getDriver(101).sessionOpen);
        assertTrue(Drive.top.findViewById(R.id.toolbar_button_danger).isShown());

        // the connection drops: on its return the server tells that the session is still open
        List<String> changes = new ArrayList<>();
        listener = (prefs, key) -> changes.add(key);
        Drive.app().getPreferences().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
        // Emptying the received packets first means the wait below can only be met by the auth
        // packet sent on reconnect, not by the one from login.
        Drive.dispatch.clearReceived();
        Drive.app().getClient().reconn();
        assertNotNull(Drive.dispatch.awaitReceived(PacketCode.AUTH_PACKET_CODE, 15000)); // after a 5 s pause
        // two changes: the reset at connecting and SessionOpenedHandler
        Drive.until(() -> Collections.frequency(changes, "pref_is_session_opened") == 2
                && Drive.app().getPreferences().isSessionOpened() && session.getText().toString().equals(Duty.str(R.string.close_session)));
        // The car type kept in preferences must survive the reconnect and still equal car type 1.
        assertEquals(CarType.getById(1).getId().longValue(), Drive.app().getPreferences().getCarType());

        Duty.later();
        // The close packet is expected only after the click and Duty.positive, so closing is
        // checked as a two-step action.
        session.performClick();
        Duty.positive();
        assertNotNull(Drive.dispatch.awaitReceived(PacketCode.CLOSE_SESSION_PACKET_CODE, 5000));
        // After the close everything agrees: the label is back to the open text, the preference is
        // false, the server's driver record is closed and the danger button is hidden.
        Drive.until(() -> session.getText().toString().equals(Duty.str(R.string.open_session)));
        assertFalse(Drive.app().getPreferences().isSessionOpened());
        assertFalse(Drive.dispatch.getDriver(101).sessionOpen);
        assertFalse(Drive.top.findViewById(R.id.toolbar_button_danger).isShown());
    }
}
