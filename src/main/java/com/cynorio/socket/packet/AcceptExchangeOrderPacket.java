/*
 * Sends acceptance of an exchange order with its delivery time under the exchange accept code.
 */
package com.cynorio.socket.packet;

public class AcceptExchangeOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptExchangeOrderPacket(Integer orderId, Integer deliveryTime) {
        super(orderId, deliveryTime);
    }

    @Override
    public byte getCode() {
        return PacketCode.EXCHANGE_ORDER_ACCEPT;
    }

}
