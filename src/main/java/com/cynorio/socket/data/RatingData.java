/*
 * MessagePack pair of two integers, value and rating, packed in that order.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class RatingData {

    @Index(0)
    public int value;

    @Index(1)
    public int rating;

}
