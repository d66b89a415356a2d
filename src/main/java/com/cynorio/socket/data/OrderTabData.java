/*
 * MessagePack record for an order tab: an id, a name, and flags for price, radius and destination
 * filters and for auto-accept.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class OrderTabData {

    @Index(0)
    public int id;

    @Index(1)
    public String name;

    @Index(2)
    public boolean priceFilter;

    @Index(3)
    public boolean radiusFilter;

    @Index(4)
    public boolean destinationFilter;

    @Index(5)
    public boolean autoAccept;

}
