/*
 * Adapts a short MessagePack order message to OrderData. The message has six required fields: id,
 * type, pickup address, date string, car type and parking. Every other getter returns a constant:
 * zero coordinates, price and distance, null destination, note and seller, new empty extras lists,
 * acceptable true and source OWN. getCarType reads autoTypeId, and getDate parses the date string
 * on each call.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Order;
import com.cynorio.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class ReservedOrderData implements OrderData {

    @Index(0)
    public int orderId;
    @Index(1)
    public int orderType;
    @Index(2)
    public String address;
    @Index(3)
    public String date;
    /**
     * Starts at -1 until a decode or an assignment sets it, and getCarType returns it.
     */
    @Index(4)
    public int autoTypeId = -1;
    @Index(5)
    public int parkingId = -1;

    @Override
    public int getOrderId() {
        return orderId;
    }

    @Override
    public int getOrderType() {
        return orderType;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public List<Integer> getPaymentTypes() {
        return null;
    }

    @Override
    public float getMarkupPercent() {
        return 0;
    }

    @Override
    public float getMarkupAmount() {
        return 0;
    }

    @Override
    public float getDiscountPercent() {
        return 0;
    }

    @Override
    public float getDiscountAmount() {
        return 0;
    }

    @Override
    public double getLat() {
        // Coordinates are not part of this message, so both getLat and getLng return 0.
        return 0;
    }

    @Override
    public double getLng() {
        return 0;
    }

    @Override
    public int getCarType() {
        return autoTypeId;
    }

    @Override
    public int getParkingId() {
        return parkingId;
    }

    @Override
    public String getDestinationAddress() {
        // Returns null, whereas RbtOrderData and UpUpOrderData return at least an empty string, so
        // shared callers must handle both.
        return null;
    }

    @Override
    public Integer getDestinationParkingId() {
        // Returns 0, while the other order types start their field at -1.
        return 0;
    }

    @Override
    public double getPrice() {
        return 0;
    }

    @Override
    public List<Integer> getDriverExtras() {
        // A new empty list on each call, unlike the getPaymentTypes of this class, which returns
        // null.
        return new ArrayList<>();
    }

    @Override
    public List<Integer> getCarExtras() {
        return new ArrayList<>();
    }

    @Override
    public String getNote() {
        return null;
    }

    @Override
    public boolean isAcceptable() {
        return true;
    }

    @Override
    public Date getDate() {
        // Uses the same TimeUtils.stringToDate parsing as the other order types.
        return TimeUtils.stringToDate(date);
    }

    @Override
    public String getSellerName() {
        return null;
    }

    @Override
    public int getDistance() {
        return 0;
    }

    @Override
    public Order.Source getSource() {
        return Order.Source.OWN;
    }
}
