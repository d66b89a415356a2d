/*
 * Msgpack message pairing an order id with a delivery time, both boxed Integers that start as
 * null.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@SuppressWarnings("unused")
@Message
public class AcceptOrderWithDeliveryTimeData {

    @Index(0)
    public Integer orderId;

    @Index(1)
    public Integer deliveryTime;

}
