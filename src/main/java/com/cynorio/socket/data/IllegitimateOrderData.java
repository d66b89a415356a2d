/*
 * MessagePack record with an integer result and an optional CurrentOrderData.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class IllegitimateOrderData {

    @Index(0)
    public int result;

    /**
     * Optional: this stays null when the packed array ends after the result.
     */
    @Index(1)
    @Optional
    public CurrentOrderData orderData;

}
