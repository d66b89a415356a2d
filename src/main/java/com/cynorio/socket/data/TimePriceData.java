/*
 * One time band of a tariff, from fromMinute to toMinute, with a per-minute price and a fixed
 * price, all as floats.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class TimePriceData {

    @Index(0)
    public float fromMinute;
    @Index(1)
    public float toMinute;
    @Index(2)
    public float pricePerMinute;
    @Index(3)
    public float fixedPrice;
}
