/*
 * Msgpack pair of a time value and its color string.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class DeliveryTimes {

    @Index(0)
    public int time;

    @Index(1)
    public String color;

}
