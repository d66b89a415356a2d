/*
 * Lists a web app by id, display name, url and numeric type, in MessagePack index order.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class WebAppData {

    @Index(0)
    public int id;
    @Index(1)
    public String name;
    @Index(2)
    public String url;
    @Index(3)
    public int type;
}
