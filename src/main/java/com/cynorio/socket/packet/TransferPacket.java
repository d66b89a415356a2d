/*
 * Client packet under the TRANSFER code whose only data is the order id passed in.
 */
package com.cynorio.socket.packet;

public class TransferPacket extends ClientPacket<Integer> {

    private int orderId;

    public TransferPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.TRANSFER;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
