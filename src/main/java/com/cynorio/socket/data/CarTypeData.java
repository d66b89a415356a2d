/*
 * Msgpack car type record: numeric id, name and color string, by index.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class CarTypeData {
    @Index(0)
    public int typeId;

    @Index(1)
    public String name;

    @Index(2)
    public String color;
}
