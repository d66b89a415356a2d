/*
 * MessagePack session-open reply that holds result, autoType and error, encoded in index order,
 * with no field marked optional.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class OpenSessionData {

    @Index(0)
    public byte result;

    @Index(1)
    public int autoType;

    @Index(2)
    public String error;

}
