/*
 * Carries taximeter readings for one order. Only orderId is required, so price, waiting minutes,
 * statements and the time string keep 0 or null when absent.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class TaximeterData {

    @Index(0)
    public int orderId;
    @Optional
    @Index(1)
    public double price;
    @Optional
    @Index(2)
    public int waitingMinutes;
    @Optional
    @Index(3)
    public List<TaximeterStatementData> statements;
    @Optional
    @Index(4)
    public String time;
}
