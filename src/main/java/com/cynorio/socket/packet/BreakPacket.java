/*
 * Sends the driver's break flag, fixed at construction, as a msgpack boolean and asks the server
 * to respond.
 */
package com.cynorio.socket.packet;

public class BreakPacket extends ClientPacket<Boolean> {

    public static final byte FALSE = 0;
    public static final byte TRUE = 1;

    private boolean mBreak;

    public BreakPacket(boolean aBreak) {
        mBreak = aBreak;
    }

    @Override
    public byte getCode() {
        return PacketCode.BREAK_PACKET_CODE;
    }

    @Override
    public Boolean getData() {
        return mBreak;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }

}
