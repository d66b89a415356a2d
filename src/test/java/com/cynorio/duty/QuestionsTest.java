/*
 * Checks dispatcher questions end to end: a command to the dispatch server opens the question
 * screen, the driver's answer goes back as an answer packet, and the question and answer are
 * stored as chat messages. Each test opens a session for driver 101, and the teardown disconnects.
 * The answer is sent once by tapping a list row and once through the answer input dialog. A third
 * test uses two questions to check that each notification reopens its own question.
 */
package com.cynorio.duty;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.ChatMessage;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.activity.InboundQuestionActivity;
import com.cynorio.ui.fragment.dialog.AnswerInputDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A question from the dispatcher and the driver's answer. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so the next test does not start on this test's
        // connection.
        Duty.disconnect();
    }

    @Test
    public void answerQuestion() throws Exception {
        Duty.openSession("101", "1111");
        Drive.dispatch.command("question @101 2");
        Drive.until(() -> Drive.follow() instanceof InboundQuestionActivity);
        assertTrue(Drive.screen().contains("When will you be free?"));
        ListView answers = (ListView) Drive.top.findViewById(R.id.question_listView_answers);
        Drive.until(() -> answers.getCount() == 3);   // the answers of this question only
        assertEquals("In 15 minutes", answers.getItemAtPosition(1).toString());

        // Row 1 is the second answer, "In 15 minutes". The packet "[2,4]" carries question 2 and
        // that answer's id 4, which the dispatch server then records as driver 101's answer to
        // question 2.
        shadowOf(answers).performItemClick(1);
        assertEquals("[2,4]", Drive.dispatch.awaitReceived(PacketCode.ANSWER_PACKET_CODE, 5000).value.toString());
        // Answering must close the question screen at once, before the server side is checked.
        assertTrue(Drive.top.isFinishing());
        Drive.until(() -> Integer.valueOf(4).equals(Drive.dispatch.getDriver(101).answers.get(2)));
        // The chat table must hold exactly the question text followed by the chosen answer, in
        // that order.
        Drive.until(() -> chat().equals(Arrays.asList("When will you be free?", "In 15 minutes")));

        // a question the configuration does not know is not shown
        assertEquals("[21] sent to 101", Drive.dispatch.command("push @101 21 Integer 9"));
        // Gives the app half a second to react to the unknown question 21. No activity may have
        // started, and the chat keeps its two messages.
        Drive.run(500);
        assertNull(shadowOf(Drive.app()).getNextStartedActivity());
        assertEquals(2, chat().size());
    }

    /** Two questions: the older one's notification opens that question. */
    @Test
    public void eachQuestionNotificationOpensItsQuestion() throws Exception {
        Duty.openSession("101", "1111");
        Drive.dispatch.command("question @101 1");
        Drive.until(() -> Drive.follow() instanceof InboundQuestionActivity);
        Drive.dispatch.command("question @101 2");
        // The screen now shows question 2. Waiting for its notification as well ensures both
        // notifications are posted before the older one is tapped.
        Drive.until(() -> Drive.follow() instanceof InboundQuestionActivity && Drive.screen().contains("When will you be free?"));
        Drive.until(() -> Drive.notification("When will you be free?") != null);
        Drive.tapNotification("Can you take an order to the airport?");
        Drive.until(() -> Drive.follow() instanceof InboundQuestionActivity
                && Drive.screen().contains("Can you take an order to the airport?"));
    }

    @Test
    public void answerDialogSendsTheAnswer() throws Exception {
        Duty.openSession("101", "1111");
        Drive.dispatch.command("question @101 2");
        Drive.until(() -> Drive.follow() instanceof InboundQuestionActivity);
        ListView answers = (ListView) Drive.top.findViewById(R.id.question_listView_answers);
        Drive.until(() -> answers.getCount() == 3);
        // Opens the dialog directly with the row's item id rather than through a row click, so the
        // dialog's own send path is what gets checked.
        AnswerInputDialogFragment.show((BaseActivity) Drive.top, answers.getItemIdAtPosition(1));
        Drive.run(200);
        // The screen dump must show the dialog title and the chosen answer. The positive button
        // then sends the same [2,4] packet as a row tap and closes the dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Drive.screen(), Drive.screen().contains("dialog:\n  Answer\n  In 15 minutes"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("[2,4]", Drive.dispatch.awaitReceived(PacketCode.ANSWER_PACKET_CODE, 5000).value.toString());
        assertFalse(dialog.isShowing());
    }

    /**
     * Returns the text of every stored chat message in query order, so assertions can compare a
     * whole conversation as one list.
     */
    private static List<String> chat() {
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : ChatMessage.getQuery().<ChatMessage>execute()) {
            texts.add(m.text);
        }
        return texts;
    }
}
