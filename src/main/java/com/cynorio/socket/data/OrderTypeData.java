/*
 * MessagePack record for one order type: a display name and colour, the tariff ids and payment
 * type ids it allows, the id of the tab it belongs to, and several driver-side settings.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class OrderTypeData {

    @Index(0)
    public int id;

    @Index(1)
    public String name;

    @Index(2)
    public String color;

    @Index(3)
    public List<Integer> tariffs;

    @Index(4)
    public int orderTab;

    @Index(5)
    public int callToClient;

    @Index(6)
    public int orderReminderTime;

    @Index(7)
    public boolean taximeter;

    @Index(8)
    public int taximeterWithPrice;

    @Index(9)
    public boolean driverCanCancel;

    @Index(10)
    public List<Integer> paymentTypes;

    /**
     * Optional, so a packed array of eleven entries still unpacks and leaves this false.
     */
    @Index(11)
    @Optional
    public boolean driverCanReturn;

}
