/*
 * Sends an order id under the multi-taxi tariff code as a single msgpack integer, with no response
 * required.
 */
package com.cynorio.socket.packet;

public class MultiTaxiTariffPacket extends ClientPacket<Integer> {

    private int orderId;

    public MultiTaxiTariffPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.MULTI_TAXI_TARIFF;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
    
}
