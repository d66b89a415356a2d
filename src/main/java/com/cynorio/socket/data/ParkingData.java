/*
 * MessagePack pair of a parking id and its name.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class ParkingData {

    @Index(0)
    public int parkingId;

    @Index(1)
    public String name;

}
