/*
 * Client packet under the RBT_TARIFF code whose only data is the order id given to the
 * constructor.
 */
package com.cynorio.socket.packet;

public class RbtTariffPacket extends ClientPacket<Integer> {

    private int orderId;

    public RbtTariffPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.RBT_TARIFF;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
