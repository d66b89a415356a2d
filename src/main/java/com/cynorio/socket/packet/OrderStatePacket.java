/*
 * Reports an order's progress state together with the order id and requires a response.
 */
package com.cynorio.socket.packet;

import com.cynorio.socket.data.OrderStateData;

public class OrderStatePacket extends ClientPacket<OrderStateData> {

    /**
     * Only states 2 to 5 are named here; the constructor sends whatever state byte it receives.
     */
    public static final byte STATE_START_PERFORMING = 2;
    public static final byte STATE_ARRIVED = 3;
    public static final byte STATE_ON_ROUTE = 4;
    public static final byte STATE_DONE = 5;

    private OrderStateData data = new OrderStateData();

    public OrderStatePacket(int orderId, byte state) {
        data.state = state;
        data.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.ORDER_STATE_PACKET_CODE;
    }

    @Override
    public OrderStateData getData() {
        return data;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }

}
