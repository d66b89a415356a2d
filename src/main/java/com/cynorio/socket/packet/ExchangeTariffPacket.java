package com.cynorio.socket.packet;

public class ExchangeTariffPacket extends ClientPacket<Integer> {

    private int orderId;

    public ExchangeTariffPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return 0x27;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
