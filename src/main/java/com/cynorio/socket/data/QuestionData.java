/*
 * MessagePack record for a question: an id, its text, and the list of possible answers.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class QuestionData {

    @Index(0)
    public int questionId;

    @Index(1)
    public String text;

    @Index(2)
    public List<AnswerData> answers;

}
