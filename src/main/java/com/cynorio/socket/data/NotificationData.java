/*
 * MessagePack notification payload whose title and message are encoded by position, and either one
 * may be absent.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class NotificationData {

    @Index(0)
    @Optional
    public String title;

    @Index(1)
    @Optional
    public String message;

}
