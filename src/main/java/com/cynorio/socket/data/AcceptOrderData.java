/*
 * Msgpack accept-order result; with no @Index, field position follows the template's field order.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Message;

@Message
public class AcceptOrderData {
    public int orderId;
    public int result;
}
