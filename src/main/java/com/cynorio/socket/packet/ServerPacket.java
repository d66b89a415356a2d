/*
 * Packet made from a code byte and a raw body; toByteArray frames the two for sending.
 */
package com.cynorio.socket.packet;

import com.cynorio.socket.Packet;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ServerPacket implements Packet {

    private byte code;
    private byte[] body;

    public ServerPacket() {
    }

    public ServerPacket(byte code, byte[] body) {
        this.code = code;
        this.body = body;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        // The frame is a 2-byte big-endian length that counts itself and the code byte, then the
        // code, then the body. A 5-byte body gives length 8 and the bytes 00 08 code b0…b4. The
        // length must fit a short.
        short length = (short) (getBody().length + 3);
        ByteBuffer bb = ByteBuffer.allocate(length);
        bb.putShort(length);
        bb.put(getCode());
        bb.put(getBody());
        ((Buffer) bb).flip();
        // array() returns the whole backing array, so the flip has no effect on the result.
        return bb.array();
    }

    public byte[] getBody() {
        return body;
    }

    public byte getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ServerPacket{" +
                "code=" + code +
                ", body=" + body +
                '}';
    }
}
