/*
 * Asks the server to close the work session with an empty body, so the frame is just length and
 * code, and requires a response.
 */
package com.cynorio.socket.packet;

import java.io.IOException;

public class CloseSessionPacket extends ClientPacket<Object> {

    public static final int RESULT_OK = 1;
    public static final int RESULT_NOT_ALLOWED = 3;

    @Override
    public byte[] getBody() throws IOException {
        return new byte[0];
    }

    @Override
    public byte getCode() {
        return PacketCode.CLOSE_SESSION_PACKET_CODE;
    }

    @Override
    public Object getData() {
        return null;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }
}
