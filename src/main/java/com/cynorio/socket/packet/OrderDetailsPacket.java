/*
 * Requests the details of an order by sending its id as a single msgpack integer, without
 * requiring a response.
 */
package com.cynorio.socket.packet;

public class OrderDetailsPacket extends ClientPacket<Integer> {

    private int orderId;

    public OrderDetailsPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.ORDER_DETAILS_PACKET_CODE;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
