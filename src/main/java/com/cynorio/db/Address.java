/*
 * ActiveAndroid model for one FROM or TO point of an order, stored in the Addresses table and
 * removed by cascade when its Order row is deleted. Rows are built from socket AddressData, with
 * order and type set separately. getQuery returns an unexecuted query, so callers can refine it or
 * run it.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.AddressData;

@Table(name = "Addresses")
public class Address extends Model {


    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE)
    public Order    order;
    @Column(name = "Address")
    public String   address;
    @Column(name = "Lat")
    public double   lat;
    @Column(name = "Lng")
    public double   lng;
    @Column(name = "Type")
    public Type      type;

    public enum Type { FROM, TO }

    public Address() {}

    /**
     * Copies only the text and coordinates. Order and type stay null until assigned, and a row
     * saved without an order never matches getQuery.
     */
    public Address(AddressData ad) {
        this.address = ad.address;
        this.lat     = ad.lat;
        this.lng     = ad.lng;
    }

    public static From getQuery(long orderId) {
        // Drops any address with a zero coordinate, not just those with both zero: lat 0 with lng
        // 30 is excluded.
        return new Select().from(Address.class)
                        .where("OrderId = ? " +
                                "and (Lat != 0 and Lng != 0)", orderId);
    }

    @Override
    public String toString() {
        return address;
    }

    /**
     * Compares text, coordinates and type but not order or row id, so the same point on two orders
     * counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Address address1 = (Address) o;

        if (Double.compare(address1.lat, lat) != 0) return false;
        if (Double.compare(address1.lng, lng) != 0) return false;
        if (address != null ? !address.equals(address1.address) : address1.address != null) return false;
        return type == address1.type;
    }

    /**
     * Hashes the same four fields equals compares, keeping equal addresses in the same hash
     * bucket.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = address != null ? address.hashCode() : 0;
        temp = Double.doubleToLongBits(lat);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
