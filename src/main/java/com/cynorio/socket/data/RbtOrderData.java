/*
 * Holds an order decoded from a MessagePack message and exposes it through the OrderData getters.
 * Each public field is read or written at the position given by its @Index. Indices 0 to 16 are
 * required, and 17 is @Optional, so a message ending at index 16 still decodes and leaves
 * destinations null. Payment types, markups and discounts are not carried, so their getters return
 * null or zero. The destinations list and destinationAddress are merged into one string, and the
 * date string is parsed on each getDate call.
 */
package com.cynorio.socket.data;

import android.text.TextUtils;

import com.cynorio.db.Order;
import com.cynorio.utils.TimeUtils;

import java.util.Date;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class RbtOrderData implements OrderData {

    @Index(0)
    public int orderId;
    @Index(1)
    public int orderType;
    @Index(2)
    public String address;
    @Index(3)
    public double lat;
    @Index(4)
    public double lng;
    @Index(5)
    public String date;
    /**
     * -1 stays the value until a decode or an assignment replaces it; parkingId and
     * destinationParkingId follow the same rule.
     */
    @Index(6)
    public int carType = -1;
    @Index(7)
    public int parkingId = -1;
    @Index(8)
    public String destinationAddress;
    /**
     * A boxed Integer, unlike parkingId, and getDestinationParkingId returns it as is.
     */
    @Index(9)
    public Integer destinationParkingId = -1;
    @Index(10)
    public double price;
    @Index(11)
    public List<Integer> driverExtras;
    @Index(12)
    public List<Integer> carExtras;
    @Index(13)
    public String note;
    /**
     * Starts true, so an instance built without decoding counts as acceptable.
     */
    @Index(14)
    public boolean acceptable = true;
    @Index(15)
    public String sellerName;
    @Index(16)
    public int distance;
    /**
     * Extra destination lines, which getDestinationAddress puts before destinationAddress.
     */
    @Index(17)
    @Optional
    public List<String> destinations;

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
        // Returns null rather than an empty list, so callers must check before iterating.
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
        return lat;
    }

    @Override
    public double getLng() {
        return lng;
    }

    @Override
    public int getCarType() {
        return carType;
    }

    @Override
    public int getParkingId() {
        return parkingId;
    }

    @Override
    public String getDestinationAddress() {
        // Each destination goes on its own line, and the final address comes last. For example,
        // ["A", "B"] with "C" gives "A\nB\nC", and ["A"] with a null address gives "A\n". A null
        // or empty list with a null address gives "", so this never returns null.
        StringBuilder s = new StringBuilder();
        if (destinations != null && !destinations.isEmpty()) {
            s.append(TextUtils.join("\n", destinations));
            s.append("\n");
        }
        s.append(destinationAddress != null ? destinationAddress : "");
        return s.toString();
    }

    @Override
    public Integer getDestinationParkingId() {
        return destinationParkingId;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public List<Integer> getDriverExtras() {
        return driverExtras;
    }

    @Override
    public List<Integer> getCarExtras() {
        return carExtras;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public boolean isAcceptable() {
        return acceptable;
    }

    @Override
    public Date getDate() {
        // Parsed again on every call, so the result depends on TimeUtils.stringToDate accepting
        // the wire format.
        return TimeUtils.stringToDate(date);
    }

    @Override
    public String getSellerName() {
        return sellerName;
    }

    @Override
    public int getDistance() {
        return distance;
    }

    @Override
    public Order.Source getSource() {
        // A fixed tag that tells this type apart from the other OrderData implementations, which
        // return OWN or UPUP.
        return Order.Source.RBT;
    }
}
