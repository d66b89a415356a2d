/*
 * MessagePack pair of an integer id and a display name, packed by index.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class ExtrasData {

    @Index(0)
    public int id;

    @Index(1)
    public String name;

}
