/*
 * Sends the illegitimate-order code with an empty body, so only the length and code go out, and
 * requires a response.
 */
package com.cynorio.socket.packet;

public class IllegitimateOrderPacket extends ClientPacket {

    @Override
    public byte getCode() {
        return PacketCode.ILLEGITIMATE_ORDER_PACKET_CODE;
    }

    @Override
    public Object getData() {
        return null;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }

    @Override
    public byte[] getBody() {
        return new byte[0];
    }
}
