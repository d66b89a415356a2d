/*
 * Msgpack message carrying an order id and a state byte, compared against the NEW, PROCESSING,
 * PROCESSED and FAILED constants.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@SuppressWarnings("unused")
@Message
public class BankCardPaymentStateData {

    public static final byte NEW = 0x0;
    public static final byte PROCESSING = 0x1;
    public static final byte PROCESSED = 0x2;
    public static final byte FAILED = 0x3;

    @Index(0)
    public int orderId;

    @Index(1)
    public byte state;

}
