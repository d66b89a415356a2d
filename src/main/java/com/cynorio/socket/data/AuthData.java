/*
 * Msgpack auth result: a result code plus an optional driver id that stays 0 when omitted.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class AuthData {
    @Index(0)
    public int resultCode;

    @Index(1)
    @Optional
    public int driverId;
}
