/*
 * Requests a driver's location by sending that driver's id as a single msgpack integer, without
 * requiring a response.
 */
package com.cynorio.socket.packet;

public class GetDriverLocationPacket extends ClientPacket<Integer> {

    private int driverId;

    public GetDriverLocationPacket(int driverId) {
        this.driverId = driverId;
    }

    @Override
    public byte getCode() {
        return PacketCode.GET_DRIVER_LOCATION_PACKET_CODE;
    }

    @Override
    public Integer getData() {
        return driverId;
    }

}
