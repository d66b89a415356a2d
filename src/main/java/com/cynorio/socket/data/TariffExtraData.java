/*
 * One priced extra, keyed by extraId, with a fixed price and a percent, in MessagePack index
 * order.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class TariffExtraData {

    @Index(0)
    public int extraId;
    @Index(1)
    public float price;
    @Index(2)
    public float percent;
}
