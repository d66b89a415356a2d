/*
 * MessagePack record for one payment: the amount, the payment type id and a check number string.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class PaymentData {
    
    @Index(0)
    public double price;

    @Index(1)
    public int paymentType;

    @Index(2)
    public String checkNumber;

}
