/*
 * MessagePack record describing a payment type: its id and name, whether it can be chosen, whether
 * it needs a check number, absolute and percentage payment limits, and optional bonus and
 * bank-card flags.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class PaymentTypeData {

    @Index(0)
    public int id;

    @Index(1)
    public String name;

    @Index(2)
    public boolean choosable;

    @Index(3)
    public boolean inputCheckNumber;

    @Index(4)
    public float minPayment;

    @Index(5)
    public float maxPayment;

    @Index(6)
    public float minPaymentPercent;

    @Index(7)
    public float maxPaymentPercent;

    /**
     * These flags stay false when the packed array ends before them.
     */
    @Index(8)
    @Optional
    public boolean bonus;

    @Index(9)
    @Optional
    public boolean bankCard;

}
