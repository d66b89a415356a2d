/*
 * Sends the driver's chosen answer to a question as a pair of ids. The answer text is kept aside
 * so that the onWrite hook can log it as an outgoing chat message.
 */
package com.cynorio.socket.packet;

import com.cynorio.db.Answer;
import com.cynorio.db.ChatMessage;
import com.cynorio.db.Question;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

public class AnswerPacket extends ClientPacket<AnswerPacket.AnswerData>{

    private final AnswerData data;
    /**
     * Not serialized, because getData returns only the ids.
     */
    private final String text;

    public AnswerPacket(Question question, Answer answer) {
        data = new AnswerData();
        data.questionId = question.questionId;
        data.answerId = answer.answerId;
        text = answer.text;
    }

    @Override
    public byte getCode() {
        return PacketCode.ANSWER_PACKET_CODE;
    }

    @Override
    public AnswerData getData() {
        return data;
    }

    @Override
    public void onWrite() {
        super.onWrite();
        ChatMessage.create(text, ChatMessage.Type.OUTGOING);
    }

    @Message
    public static class AnswerData {
        /**
         * Serialized as a two-element msgpack array in index order: question id, then answer id.
         */
        @Index(0)
        public int questionId;
        @Index(1)
        public int answerId;
    }
}
