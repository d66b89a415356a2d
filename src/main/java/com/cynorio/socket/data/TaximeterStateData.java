/*
 * A price, waiting minutes and statement snapshot without an order id. Unlike TaximeterData, all
 * three fields are required and waitingMinutes is a double.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class TaximeterStateData {

    @Index(0)
    public double price;
    @Index(1)
    public double waitingMinutes;
    @Index(2)
    public List<TaximeterStatementData> statements;
}
