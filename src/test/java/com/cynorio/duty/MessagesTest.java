/*
 * Covers the messages between the driver and the dispatcher: incoming messages open
 * InboundMessageActivity, the driver replies or switches to the chat, and template messages are
 * picked by id from the configuration. Outgoing messages are checked as the server receives them,
 * an array of a template id and the text, with 0 seen for typed text. The helpers use Duty's
 * dialog lookup for the input dialog and read the chat list from its adapter.
 */
package com.cynorio.duty;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.ChatMessage;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.ui.activity.ChatActivity;
import com.cynorio.ui.activity.InboundMessageActivity;
import com.cynorio.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A message from the dispatcher, the chat, and a message to the dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @After
    public void tearDown() {
        Duty.disconnect();
    }

    @Test
    public void inboundMessageReplyAndChat() throws Exception {
        Duty.openSession("101", "1111");
        // A plain-text message from the server opens InboundMessageActivity showing that text.
        Drive.dispatch.command("message @101 Come to the office");
        Drive.until(() -> Drive.follow() instanceof InboundMessageActivity);
        assertTrue(Drive.screen().contains("Come to the office"));

        Drive.top.findViewById(R.id.message_button_reply).performClick();
        send("On my way");
        // A typed reply goes out with id 0 before its text; the message screen then finishes.
        assertEquals("[0,\"On my way\"]", sent());
        Drive.until(() -> Drive.top.isFinishing());

        Drive.dispatch.command("message @101 Where are you?");
        // The not-finishing check ensures the screen found is the new message's, not the one just
        // closed.
        Drive.until(() -> Drive.follow() instanceof InboundMessageActivity && !Drive.top.isFinishing());
        Drive.top.findViewById(R.id.message_button_chat).performClick();
        Drive.until(() -> Drive.follow() instanceof ChatActivity);
        // The chat holds both sides in order: the first message, the reply, and the new message.
        Drive.until(() -> chat().equals(Arrays.asList("Come to the office", "On my way", "Where are you?")));

        ((EditText) Drive.top.findViewById(R.id.chat_editText_message)).setText("Near the station");
        Drive.top.findViewById(R.id.chat_button_send).performClick();
        assertEquals("[0,\"Near the station\"]", sent());
        // while the chat is in front, a message only joins the chat
        Drive.dispatch.command("message @101 Thanks");
        // The chat grows to five entries, the last two being the typed message and the new one,
        // and ChatActivity stays in front.
        Drive.until(() -> chat().size() == 5);
        assertEquals(Arrays.asList("Near the station", "Thanks"), chat().subList(3, 5));
        assertTrue(Drive.follow() instanceof ChatActivity);
    }

    /** Message templates: from the configuration by id, both ways; an empty message is not sent. */
    @Test
    public void messageTemplates() throws Exception {
        Duty.openSession("101", "1111");
        // messageId 3 makes the app show the text configured under that id instead of a literal.
        Drive.dispatch.command("message @101 {\"messageId\":3}");
        Drive.until(() -> Drive.follow() instanceof InboundMessageActivity);
        assertTrue(Drive.screen().contains("The client does not come out"));
        Drive.top.findViewById(R.id.message_button_ok).performClick();
        // MainActivity is opened again so its menu can start the outgoing message.
        Drive.open(new Intent(Drive.app(), MainActivity.class));

        ((MainActivity) Drive.top).onMenuItemClick(new RoboMenuItem(R.id.menu_item_send_message));
        ListView templates = ((AlertDialog) Duty.dialog().getDialog()).getListView();
        Drive.until(() -> templates.getCount() == 3);
        // Tapping template row 1 puts its text into the input; the packet that follows carries id
        // 2 with that text.
        templates.performItemClick(templates.getChildAt(1), 1, templates.getItemIdAtPosition(1));
        Drive.run(50);
        assertEquals("Please call me", input().getText().toString());
        send(null);
        assertEquals("[2,\"Please call me\"]", sent());

        ((MainActivity) Drive.top).onMenuItemClick(new RoboMenuItem(R.id.menu_item_send_message));
        // The positive button of the template dialog starts a free message instead; an empty send
        // sets an error on the input and sends nothing within 300 ms.
        Duty.click(DialogInterface.BUTTON_POSITIVE); // a new message
        send("");
        assertEquals(Duty.str(R.string.error_empty_field), input().getError().toString());
        assertNull(Drive.dispatch.awaitReceived(PacketCode.MESSAGE_PACKET_CODE, 300));
    }

    /** Two messages: the older one's notification opens that message. */
    @Test
    public void eachMessageNotificationOpensItsMessage() throws Exception {
        Duty.openSession("101", "1111");
        // Two messages in a row: the second takes the screen, then tapping the first one's
        // notification must bring the first message back.
        Drive.dispatch.command("message @101 Come to the office");
        Drive.until(() -> Drive.follow() instanceof InboundMessageActivity);
        Drive.dispatch.command("message @101 Where are you?");
        Drive.until(() -> Drive.follow() instanceof InboundMessageActivity && Drive.screen().contains("Where are you?"));
        Drive.until(() -> Drive.notification("Where are you?") != null);
        Drive.tapNotification("Come to the office");
        Drive.until(() -> Drive.follow() instanceof InboundMessageActivity && Drive.screen().contains("Come to the office"));
    }

    private static EditText input() throws Exception {
        // Looks in the dialog Duty.dialog waits for, so the input exists before it is used.
        return (EditText) Duty.dialog().getDialog().findViewById(R.id.dialog_EditText_input);
    }

    /** Types the text (null: leaves it) into the message input and taps send. */
    private static void send(String text) throws Exception {
        // null keeps the text a template already put in the input.
        if (text != null) {
            input().setText(text);
        }
        ((AlertDialog) Duty.dialog().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The short run lets the click's work reach the app before the next check.
        Drive.run(50);
    }

    /** The message packet the app sent: [id, text]. */
    private static String sent() throws Exception {
        // The array's toString yields text like [0,"On my way"], which the tests compare directly.
        return Drive.dispatch.awaitReceived(PacketCode.MESSAGE_PACKET_CODE, 5000).value.asArrayValue().toString();
    }

    /** Texts of the chat list. */
    private static List<String> chat() {
        ListAdapter adapter = ((ListView) Drive.top.findViewById(android.R.id.list)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are ChatMessage rows; their text fields are collected in adapter order.
            texts.add(((ChatMessage) adapter.getItem(i)).text);
        }
        return texts;
    }
}
