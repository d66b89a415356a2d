/*
 * Client packet carrying a parking id under the TAKE_PARKING code; isResponseRequired returns
 * true, so a reply is expected.
 */
package com.cynorio.socket.packet;

public class TakeParkingPacket extends ClientPacket<Integer> {

    private int parkingId;

    public TakeParkingPacket(int parkingId) {
        super();
        this.parkingId = parkingId;
    }

    @Override
    public byte getCode() {
        return PacketCode.TAKE_PARKING_PACKET_CODE;
    }

    @Override
    public Integer getData() {
        return parkingId;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }
}
