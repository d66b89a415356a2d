/*
 * MessagePack pair of a title and the content string for a QR code.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class QrCodeData {

    @Index(0)
    public String title;

    @Index(1)
    public String content;

}
