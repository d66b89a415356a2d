/*
 * Sends acceptance of a multi-taxi order with its delivery time under the multi-taxi accept code.
 */
package com.cynorio.socket.packet;

public class AcceptMultiTaxiOrderPacket extends AbstractAcceptOrderPacket {
    
    public AcceptMultiTaxiOrderPacket(Integer orderId, Integer deliveryTime) {
        super(orderId, deliveryTime);
    }

    @Override
    public byte getCode() {
        return PacketCode.ACCEPT_MULTI_TAXI_ORDER;
    }

}
