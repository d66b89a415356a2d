/*
 * Cancels an order by sending its id with a reason byte and asking the server to respond.
 */
package com.cynorio.socket.packet;

import com.cynorio.socket.data.CancelOrderData;

public class CancelOrderPacket extends ClientPacket<CancelOrderData> {

    /**
     * The named negative reasons cover driver rejection, timeout and return; any other reason byte
     * the caller passes is sent as given.
     */
    public static final byte REASON_DRIVER_REJECT = -1;
    public static final byte REASON_TIMEOUT_REJECT = -2;
    public static final byte REASON_RETURN_REJECT= -3;

    private CancelOrderData data = new CancelOrderData();

    public CancelOrderPacket(int orderId, byte reasonId) {
        data.orderId = orderId;
        data.reasonId = reasonId;
    }

    @Override
    public byte getCode() {
        return PacketCode.CANCEL_ORDER_PACKET_CODE;
    }

    @Override
    public CancelOrderData getData() {
        return data;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }
}
