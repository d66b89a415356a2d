/*
 * MessagePack record reporting a finished order: its id, the list of payments and a taximeter
 * state.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class OrderDoneData {

    @Index(0)
    public int orderId;

    @Index(1)
    public List<PaymentData> payments;

    @Index(2)
    public TaximeterStateData taximeterState;

}
