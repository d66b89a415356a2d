/*
 * Answers the server's location request with the last known location and ignores the request body.
 */
package com.cynorio.socket.handler;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.socket.packet.DriverLocationPacket;

import org.msgpack.type.Value;

/**
 * The server asks where the driver is.
 */
public class DriverLocationHandler extends AbstractPacketHandler<Value> {

    public DriverLocationHandler(App app) {
        super(app, Value.class);
    }

    @Override
    public void handle(Value data) {
        final Location location = app.getLocationManager().getLastLocation();
        // With no fix yet, nothing is sent, so the server gets no reply to this request.
        if (location != null) {
            app.getClient().send(new DriverLocationPacket(app, location));
        }
    }
}
