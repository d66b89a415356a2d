/*
 * Sends an order id under the exchange-tariff code as a single msgpack integer; no response is
 * requested.
 */
package com.cynorio.socket.packet;

public class ExchangeTariffPacket extends ClientPacket<Integer> {

    private int orderId;

    public ExchangeTariffPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.EXCHANGE_TARIFF;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
