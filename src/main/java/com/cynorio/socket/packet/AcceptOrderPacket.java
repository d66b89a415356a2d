/*
 * Sends acceptance of a regular order with its delivery time. Unlike the other acceptance packets
 * here, it asks the server to respond.
 */
package com.cynorio.socket.packet;

public class AcceptOrderPacket extends AbstractAcceptOrderPacket {

    public static final byte RESULT_OK = 1;
    public static final byte RESULT_NOT_ALLOWED = 2;

    public AcceptOrderPacket(Integer orderId, Integer deliveryTime) {
        super(orderId, deliveryTime);
    }

    @Override
    public byte getCode() {
        return PacketCode.ACCEPT_ORDER_PACKET_CODE;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }

}
