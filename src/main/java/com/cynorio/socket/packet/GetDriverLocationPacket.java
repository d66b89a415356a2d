package com.cynorio.socket.packet;

public class GetDriverLocationPacket extends ClientPacket<Integer> {

    private int driverId;

    public GetDriverLocationPacket(int driverId) {
        this.driverId = driverId;
    }

    @Override
    public byte getCode() {
        return 0x1B;
    }

    @Override
    public Integer getData() {
        return driverId;
    }

}
