/*
 * Msgpack record wrapping an order's details with its status byte and car type id.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class CurrentOrderData {

    @Index(0)
    public OrderDetailsData orderDetailsData;

    @Index(1)
    public byte orderStatus;

    @Index(2)
    public int autoType;
}
