/*
 * Client packet asking for one order's taximeter state; its code is PULL_TAXIMETER_STATE and its
 * only data is the order id.
 */
package com.cynorio.socket.packet;

public class PullTaximeterStatePacket extends ClientPacket<Integer> {

    private int orderId;

    public PullTaximeterStatePacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.PULL_TAXIMETER_STATE;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
