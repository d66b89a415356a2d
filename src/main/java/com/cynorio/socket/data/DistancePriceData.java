/*
 * MessagePack record holding a kilometre range with a per-kilometre price and a fixed price,
 * packed as a positional array by index.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class DistancePriceData {

    @Index(0)
    public float fromKm;

    @Index(1)
    public float toKm;

    @Index(2)
    public float pricePerKm;

    @Index(3)
    public float fixedPrice;

}
