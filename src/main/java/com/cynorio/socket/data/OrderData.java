/*
 * Common read-only view of an incoming order, implemented by records from different sources so
 * callers can handle every source through one type. Implementations fill members they lack with
 * constants, empty lists or zero, and getSource tells which kind an instance is.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Order;

import java.util.Date;
import java.util.List;

public interface OrderData {

    int getOrderId();

    int getOrderType();

    String getAddress();

    double getLat();

    double getLng();

    int getCarType();

    int getParkingId();

    /**
     * The exchange implementation never returns null here, but the multi-taxi one returns its raw
     * field, which may be null.
     */
    String getDestinationAddress();

    /**
     * Boxed, so implementations can return null.
     */
    Integer getDestinationParkingId();

    double getPrice();

    List<Integer> getDriverExtras();

    List<Integer> getCarExtras();

    String getNote();

    boolean isAcceptable();

    Date getDate();

    String getSellerName();

    int getDistance();

    Order.Source getSource();

    List<Integer> getPaymentTypes();

    float getMarkupPercent();

    float getMarkupAmount();

    float getDiscountPercent();

    float getDiscountAmount();
    
}
