/*
 * MessagePack pair of a latitude and a longitude, packed in that order.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class PointData {

    @Index(0)
    public double lat;

    @Index(1)
    public double lng;

}
