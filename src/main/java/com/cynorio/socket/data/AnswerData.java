/*
 * Msgpack pair of an answer id and its text, by index.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class AnswerData {
    @Index(0)
    public int answerId;

    @Index(1)
    public String text;
}
