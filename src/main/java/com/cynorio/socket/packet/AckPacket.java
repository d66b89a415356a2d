/*
 * Acknowledgement with an empty body, so toByteArray yields three bytes: a length of 1 followed by
 * the ack code.
 */
package com.cynorio.socket.packet;

import java.io.IOException;

public class AckPacket extends ClientPacket{

    @Override
    public byte[] getBody() throws IOException {
        return new byte[0];
    }

    @Override
    public byte getCode() {
        return PacketCode.ACK_PACKET_CODE;
    }

    @Override
    public Object getData() {
        return null;
    }
}
