/*
 * Sends an order id under the call-client code as a single msgpack integer, without requiring a
 * response.
 */
package com.cynorio.socket.packet;

public class CallToClientPacket extends ClientPacket<Integer> {

    private int orderId;

    public CallToClientPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.CALL_CLIENT_PACKET_CODE;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
