/*
 * Reads ParkingQueueData from MessagePack input and accepts nil in place of the value when the
 * caller marks it as not required.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.ParkingQueueData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class ParkingQueueTemplate extends AbstractTemplate<ParkingQueueData> {
    @Override
    public void write(Packer packer, ParkingQueueData parkingQueueData, boolean required)
            throws IOException {
    }

    @Override
    public ParkingQueueData read(Unpacker unpacker, ParkingQueueData parkingQueueData,
                                    boolean required) throws IOException {
        // trySkipNil runs only for non-required reads. When the next value is nil it is consumed
        // and null comes back; every other value is decoded as ParkingQueueData.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(ParkingQueueData.class);
    }
}
