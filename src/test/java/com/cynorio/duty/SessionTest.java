package com.cynorio.duty;

import android.widget.Button;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.socket.packet.PacketCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 5: the driver opens the work session and closes it again, from MainActivity's bar. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void done() {
        Duty.done();
    }

    @Test
    public void openAndCloseSession() throws Exception {
        Duty.fresh();
        Duty.openSession("101", "1111");
        Button session = (Button) Drive.top.findViewById(R.id.toolbar_button_session);
        Drive.until(() -> session.getText().toString().equals(Duty.str(R.string.close_session)));
        assertTrue(Drive.dispatch.getDriver(101).sessionOpen);
        assertTrue(Drive.top.findViewById(R.id.toolbar_button_danger).isShown());

        Duty.later();
        session.performClick();
        Duty.positive();
        assertNotNull(Drive.dispatch.awaitReceived(PacketCode.CLOSE_SESSION_PACKET_CODE, 5000));
        Drive.until(() -> session.getText().toString().equals(Duty.str(R.string.open_session)));
        assertFalse(Drive.app().getPreferences().isSessionOpened());
        assertFalse(Drive.dispatch.getDriver(101).sessionOpen);
        assertFalse(Drive.top.findViewById(R.id.toolbar_button_danger).isShown());
    }
}
