package com.cynorio.socket.packet;

public class LeaveAllParkingsPacket extends ClientPacket {

    @Override
    public byte[] getBody() {
        return new byte[0];
    }

    @Override
    public byte getCode() {
        return 0x16;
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
