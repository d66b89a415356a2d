/*
 * MessagePack record linking a driver id to a parking id, with an optional position.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class ParkingUpdateData {

    @Index(0)
    public int parkingId;

    @Index(1)
    public int driverId;

    /**
     * Stays -1 when the packed data omits it.
     */
    @Index(2)
    @Optional
    public int position = -1;

}
