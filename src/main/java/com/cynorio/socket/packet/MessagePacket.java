/*
 * Sends a chat message as its own msgpack payload, id then text. When the onWrite hook runs, it
 * also records the same text locally as an outgoing chat message.
 */
package com.cynorio.socket.packet;

import com.cynorio.db.ChatMessage;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class MessagePacket extends ClientPacket<MessagePacket> {

    @Index(0)
    public int id;  // message id
    @Index(1)
    public String text; // message text

    public MessagePacket(int id, String message) {
        text = message;
        this.id = id;
    }

    @Override
    public byte getCode() {
        return PacketCode.MESSAGE_PACKET_CODE;
    }

    @Override
    public MessagePacket getData() {
        return this;
    }

    @Override
    public void onWrite() {
        super.onWrite();
        ChatMessage.create(text, ChatMessage.Type.OUTGOING);
    }
}
