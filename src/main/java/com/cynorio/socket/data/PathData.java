/*
 * MessagePack record for a route: an integer distance and the ordered list of latitude and
 * longitude points.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class PathData {

    @Index(0)
    public int distance;

    @Index(1)
    public List<PointData> points;

}
