/*
 * Reports one location fix to the server. The packet is its own msgpack payload, filled at
 * construction from the Location, the stored current order and the taximeter's tariff.
 */
package com.cynorio.socket.packet;

import android.location.Location;
import android.location.LocationManager;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.utils.TimeUtils;

import java.util.Date;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class DriverLocationPacket extends ClientPacket<DriverLocationPacket> {

    public static final byte CODE = 0x13;

    @Index(0)
    public double lat;  // latitude
    @Index(1)
    public double lng;  // longitude
    @Index(2)
    public int orderId; // current order id
    /**
     * Formatted by TimeUtils from the fix's own timestamp, not from the send time.
     */
    @Index(3)
    private String time;    // time when location occurred
    @Index(4)
    public float speed; // speed
    @Index(5)
    private float bearing;     // direction
    @Index(6)
    private float accuracy; // accuracy
    @Index(7)
    private int provider;   // provider 1 - gps, 2 - other
    @Index(8)
    private Integer tariffId; // tariff identifier

    public DriverLocationPacket(App app, Location location) {
        lat = location.getLatitude();
        lng = location.getLongitude();
        time = TimeUtils.dateToString(new Date(location.getTime()));
        speed = location.getSpeed();
        bearing = location.getBearing();
        // The current order is looked up by the id kept in preferences; when no order is stored,
        // the orderId sent is 0.
        Order order = Order.load(Order.class, app.getPreferences().getCurrentOrderId());
        orderId = order != null ? order.orderId : 0;
        accuracy = location.getAccuracy();
        // Any provider other than GPS, such as the network provider, is reported as 2.
        provider = location.getProvider().equals(LocationManager.GPS_PROVIDER) ? 1 : 2;
        Tariff tariff = app.getTaximeter().getTariff();
        // Null when no tariff is active, so the field is written as msgpack nil rather than 0.
        tariffId = tariff != null ? Integer.valueOf(tariff.tariffId) : null;
    }

    @Override
    public byte getCode() {
        return CODE;
    }

    @Override
    public DriverLocationPacket getData() {
        return this;
    }
}
