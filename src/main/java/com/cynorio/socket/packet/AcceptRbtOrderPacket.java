/*
 * Sends acceptance of an Rbt order with its delivery time under the Rbt accept code.
 */
package com.cynorio.socket.packet;

public class AcceptRbtOrderPacket extends AbstractAcceptOrderPacket {
    
    public AcceptRbtOrderPacket(Integer orderId, Integer deliveryTime) {
        super(orderId, deliveryTime);
    }

    @Override
    public byte getCode() {
        return PacketCode.ACCEPT_RBT_ORDER;
    }

}
