/*
 * Sends the leave-all-parkings code with an empty body, so the frame carries only length and code,
 * and requires a response.
 */
package com.cynorio.socket.packet;

public class LeaveAllParkingsPacket extends ClientPacket {

    @Override
    public byte[] getBody() {
        return new byte[0];
    }

    @Override
    public byte getCode() {
        return PacketCode.LEAVE_ALL_PARKINGS_PACKET_CODE;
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
