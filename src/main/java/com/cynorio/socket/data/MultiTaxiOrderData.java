/*
 * MessagePack record for an order tagged with the MULTI_TAXI source, exposed through OrderData
 * beside the exchange order record. It packs fewer fields than the exchange record, and none of
 * its fourteen indices is marked optional. Getters return the fields directly, with these
 * exceptions: the date is parsed on each call, the seller name and source are constants, extras
 * and payment types are new empty lists, and markup and discount are zero.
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
public class MultiTaxiOrderData implements OrderData {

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

    @Index(6)
    public int carType = -1;

    @Index(7)
    public int parkingId = -1;

    @Index(8)
    public String destinationAddress;

    @Index(9)
    public Integer destinationParkingId = -1;

    @Index(10)
    public double price;

    @Index(11)
    public String note;

    @Index(12)
    public boolean acceptable = true;

    @Index(13)
    public int distance;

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

    /**
     * Returns the raw field, so, unlike the exchange record, the result can be null and never
     * includes extra destinations.
     */
    @Override
    public String getDestinationAddress() {
        return destinationAddress;
    }

    @Override
    public Integer getDestinationParkingId() {
        return destinationParkingId;
    }

    @Override
    public double getPrice() {
        return price;
    }

    /**
     * A fresh empty list on each call, as this record carries no extras; the same holds for
     * getCarExtras and getPaymentTypes.
     */
    @Override
    public List<Integer> getDriverExtras() {
        return new ArrayList<>();
    }

    @Override
    public List<Integer> getCarExtras() {
        return new ArrayList<>();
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
        return TimeUtils.stringToDate(date);
    }

    /**
     * Constant label, since the packed data has no seller field.
     */
    @Override
    public String getSellerName() {
        return "MultiTaxi";
    }

    @Override
    public int getDistance() {
        return distance;
    }

    /**
     * Fixed tag that tells callers of OrderData which kind of order this is.
     */
    @Override
    public Order.Source getSource() {
        return Order.Source.MULTI_TAXI;
    }

    @Override
    public List<Integer> getPaymentTypes() {
        return new ArrayList<>();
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

}
