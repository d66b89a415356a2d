/*
 * Looks up a dispatcher question by the id in the packet, records its text as an inbound chat
 * message and shows it to the driver on a question screen. Ids with no stored question are
 * ignored.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.ChatMessage;
import com.cynorio.db.Question;
import com.cynorio.ui.activity.InboundQuestionActivity;

public class QuestionHandler extends AbstractPacketHandler<Integer> {

    public QuestionHandler(App app) {
        super(app, Integer.class);
    }

    @Override
    public void handle(Integer questionId) {
        Question question = Question.getById(questionId);
        if (question != null) {
            ChatMessage.create(question.text, ChatMessage.Type.INBOUND);
            notifyDriver(question);
        }
    }

    private void notifyDriver(Question question) {
        runOnUiThread(new InboundQuestionActivity.QuestionActivityRunner(app, question));
    }
}
