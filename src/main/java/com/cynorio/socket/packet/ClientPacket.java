/*
 * Base for packets the client sends. toByteArray frames the msgpack-encoded data behind a two-byte
 * length and a one-byte code, and subclasses supply the code and the data, or override the body to
 * be empty.
 */
package com.cynorio.socket.packet;

import com.cynorio.socket.Packet;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.msgpack.MessagePack;

public abstract class ClientPacket<T> implements Packet {

    @Override
    public byte[] toByteArray() throws IOException {
        short length = (short)(getBody().length + 1);   // body length + packet code length
        ByteBuffer bb = ByteBuffer.allocate(length + 2);
        bb.putShort(length);
        bb.put(getCode());
        bb.put(getBody());
        bb.flip();
        return bb.array();
    }

    public byte[] getBody() throws IOException {
        return new MessagePack().write(getData());
    }

    public abstract byte getCode();

    public abstract T getData();

    /**
     * Returns true if server should response for this packet.
     */
    public boolean isResponseRequired() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public void onWrite(){

    }

}
