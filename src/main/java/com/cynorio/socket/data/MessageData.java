/*
 * MessagePack record with a message id and optional text.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class MessageData {

    @Index(0)
    public int messageId;

    /**
     * Stays null when the packed data omits it.
     */
    @Index(1)
    @Optional
    public String text;
}
