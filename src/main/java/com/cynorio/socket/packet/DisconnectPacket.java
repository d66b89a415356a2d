/*
 * Signals a disconnect with an empty body, so only the length and code are sent, and no response
 * is expected.
 */
package com.cynorio.socket.packet;

import java.io.IOException;

public class DisconnectPacket extends ClientPacket {

    @Override
    public byte[] getBody() throws IOException {
        return new byte[0];
    }

    @Override
    public byte getCode() {
        return PacketCode.DISCONNECT_PACKET_CODE;
    }

    @Override
    public Object getData() {
        return null;
    }

}
