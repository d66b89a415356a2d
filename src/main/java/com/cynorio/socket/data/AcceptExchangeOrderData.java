/*
 * Msgpack reply to an exchange-order accept: order id, result, and an optional new order id that
 * stays 0 when absent.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class AcceptExchangeOrderData {

    @Index(0)
    public int orderId;

    @Index(1)
    public int result;

    @Index(2)
    @Optional
    public int newOrderId;

}
