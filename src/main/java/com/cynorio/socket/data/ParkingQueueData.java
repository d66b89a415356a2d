/*
 * MessagePack record pairing a parking id with the ordered list of integer ids queued there.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class ParkingQueueData {

    @Index(0)
    public int parkingId;

    @Index(1)
    public List<Integer> queue;

}
