/*
 * Client packet reporting whether the sender is in danger; getData encodes the flag as the byte
 * YES (1) or NO (0).
 */
package com.cynorio.socket.packet;

public class SosPacket extends ClientPacket<Byte> {

    public final static byte NO = 0;
    public final static byte YES = 1;

    private boolean isInDanger;

    public SosPacket(boolean isInDanger) {
        this.isInDanger = isInDanger;
    }

    @Override
    public byte getCode() {
        return PacketCode.SOS_PACKET_CODE;
    }

    @Override
    public Byte getData() {
        return isInDanger ? YES : NO;
    }
}
