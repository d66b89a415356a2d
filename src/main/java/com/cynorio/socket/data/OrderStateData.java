/*
 * MessagePack pair of an order id and a one-byte state code.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class OrderStateData {

    @Index(0)
    public int orderId;

    @Index(1)
    public byte state;

}
