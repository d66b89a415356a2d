/*
 * Reads ReservedOrderData from MessagePack input, returning null for a nil that appears where the
 * value is optional.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.ReservedOrderData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class ReservedOrderTemplate extends AbstractTemplate<ReservedOrderData> {
    @Override
    public void write(Packer packer, ReservedOrderData orderData, boolean required) throws IOException {
    }

    @Override
    public ReservedOrderData read(Unpacker unpacker, ReservedOrderData orderData,
                                  boolean required) throws IOException {
        // The nil check is skipped for required values. For optional ones a nil is consumed and
        // null is returned; any other value is read by the unpacker as ReservedOrderData.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(ReservedOrderData.class);
    }
}
