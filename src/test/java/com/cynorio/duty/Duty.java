package com.cynorio.duty;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.socket.packet.PacketCode;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Private helpers of the duty tests: the dialog fragment on top, its buttons, the session. */
final class Duty {

    private Duty() {
    }

    /** Ends the app's connection for good, so that it does not come back in a later test. */
    static void disconnect() {
        if (Drive.dispatch != null) {
            Drive.app().getClient().close();
        }
    }

    /** The dialog fragment that Utils.showDialog put on the top activity last, once it shows. */
    static DialogFragment dialog() throws Exception {
        Drive.until(() -> {
            DialogFragment f = (DialogFragment) ((FragmentActivity) Drive.top).getSupportFragmentManager()
                    .findFragmentByTag("dialog");
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return (DialogFragment) ((FragmentActivity) Drive.top).getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** Clicks a button (DialogInterface.BUTTON_...) of the alert dialog on top. */
    static void click(int button) throws Exception {
        ((AlertDialog) dialog().getDialog()).getButton(button).performClick();
        Drive.run(50);
    }

    static void positive() throws Exception {
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /** Logs the driver in and opens the session with MainActivity's session button. */
    static void openSession(String callSign, String password) throws Exception {
        Drive.login(callSign, password);
        openSession();
    }

    /** Opens the session with MainActivity's session button. */
    static void openSession() throws Exception {
        later();
        Drive.dispatch.clearReceived();
        Drive.top.findViewById(R.id.toolbar_button_session).performClick();
        assertNotNull(Drive.dispatch.awaitReceived(PacketCode.OPEN_SESSION_PACKET_CODE, 5000));
        // the screens hear of it on the main thread, as preference listeners
        Drive.until(() -> ((Button) Drive.top.findViewById(R.id.toolbar_button_session)).getText().toString()
                .equals(str(R.string.close_session)));
    }

    /** Waits for a toast with that text. */
    static void toast(String text) throws Exception {
        Drive.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets a second pass on the app's clock, so that a debounced view takes the next tap. */
    static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Text of a string resource. */
    static String str(int id, Object... args) {
        return Drive.app().getString(id, args);
    }
}
