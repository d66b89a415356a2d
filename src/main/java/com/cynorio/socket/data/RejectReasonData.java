/*
 * Pairs a rejection reason id with its text, in MessagePack index order.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class RejectReasonData {

    @Index(0)
    public int reasonId;
    @Index(1)
    public String reasonText;
}
