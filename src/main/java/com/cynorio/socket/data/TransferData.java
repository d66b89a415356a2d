/*
 * Describes a transfer tied to an order. Only orderId is required, so the optional id, name,
 * price, distance, time and wait time keep 0 or null when absent.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class TransferData {

    @Index(0)
    public int orderId;
    @Optional
    @Index(1)
    public int transferId;
    @Optional
    @Index(2)
    public String transferName;
    @Optional
    @Index(3)
    public float price;
    @Optional
    @Index(4)
    public float distance;
    @Optional
    @Index(5)
    public float time;
    @Optional
    @Index(6)
    public float waitTime;
}
