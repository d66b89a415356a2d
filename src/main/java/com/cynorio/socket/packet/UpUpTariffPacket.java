/*
 * Client packet under the UPUP_TARIFF code whose only data is the order id passed in.
 */
package com.cynorio.socket.packet;

public class UpUpTariffPacket extends ClientPacket<Integer> {

    private int orderId;

    public UpUpTariffPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.UPUP_TARIFF;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
