/*
 * One statement line: tariff and zone ids with total and paid distance and time, all integers, in
 * MessagePack index order.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class TaximeterStatementData {

    @Index(0)
    public int tariff;
    @Index(1)
    public int tariffZone;
    @Index(2)
    public int distance;
    @Index(3)
    public int time;
    @Index(4)
    public int paidTime;
    @Index(5)
    public int paidDistance;
}
