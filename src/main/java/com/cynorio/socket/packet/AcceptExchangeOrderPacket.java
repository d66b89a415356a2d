package com.cynorio.socket.packet;

public class AcceptExchangeOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptExchangeOrderPacket(Integer orderId, Integer deliveryTime) {
        super(orderId, deliveryTime);
    }

    @Override
    public byte getCode() {
        return 0x25;
    }

}
