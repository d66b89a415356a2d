/*
 * Sends acceptance of an UpUp order with its delivery time under the UpUp accept code.
 */
package com.cynorio.socket.packet;

public class AcceptUpUpOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptUpUpOrderPacket(Integer orderId, Integer deliveryTime) {
        super(orderId, deliveryTime);
    }

    @Override
    public byte getCode() {
        return PacketCode.ACCEPT_UPUP_ORDER;
    }

}
