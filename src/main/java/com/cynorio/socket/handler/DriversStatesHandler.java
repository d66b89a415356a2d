/*
 * Decodes a list of call sign and state pairs through a custom msgpack template. Each driver is
 * marked ready only when its state is 1. Parking observers are notified once, after the whole
 * list.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Driver;
import com.cynorio.db.DriverParking;

import java.io.IOException;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.Templates;
import org.msgpack.unpacker.Unpacker;

/**
 * States of the drivers in the parking queues, as DriversStatesManager fetches them.
 */
public class DriversStatesHandler extends AbstractPacketHandler<List<DriversStatesHandler.Data>> {

    private static final int DRIVER_READY_STATE = 1;

    public DriversStatesHandler(App app) {
        // Templates.tList wraps the per-element template, so the body is read as an array of Data.
        super(app, Templates.tList(new DataTemplate()));
    }

    @Override
    public void handle(List<Data> data) {
        if (data == null) {
            return;
        }
        for (Data driverState : data) {
            // Any state other than 1, for example 0 or 2, stores the driver as not ready.
            Driver.updateStatus(driverState.callSign, DRIVER_READY_STATE == driverState.state);
        }
        DriverParking.notifyChanged();
    }

    @Message
    public static class Data {
        /**
         * Fields are read by array position: element 0 is the call sign and element 1 the state.
         */
        @Index(0)
        public int callSign;
        @Index(1)
        public int state;
    }

    private static class DataTemplate extends AbstractTemplate<Data> {
        @Override
        public void write(Packer packer, Data data, boolean required) throws IOException {
        }

        @Override
        public Data read(Unpacker unpacker, Data data, boolean required) throws IOException {
            // When the caller marks the value optional, a nil is skipped and read as null instead
            // of a Data.
            if (!required && unpacker.trySkipNil()) {
                return null;
            }

            return unpacker.read(Data.class);
        }
    }
}
