/*
 * Common body for order-acceptance packets. The order id and delivery time are stored in one data
 * object at construction, and subclasses only choose the packet code.
 */
package com.cynorio.socket.packet;

import com.cynorio.socket.data.AcceptOrderWithDeliveryTimeData;

public abstract class AbstractAcceptOrderPacket extends ClientPacket<AcceptOrderWithDeliveryTimeData> {

    private AcceptOrderWithDeliveryTimeData data = new AcceptOrderWithDeliveryTimeData();

    public AbstractAcceptOrderPacket(Integer orderId, Integer deliveryTime) {
        data.orderId = orderId;
        data.deliveryTime = deliveryTime;
    }

    @Override
    public AcceptOrderWithDeliveryTimeData getData() {
        return data;
    }

}
