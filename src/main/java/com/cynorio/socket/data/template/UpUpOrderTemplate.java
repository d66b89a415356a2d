/*
 * MessagePack template that reads UpUpOrderData and accepts nil when the value is optional.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.UpUpOrderData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class UpUpOrderTemplate extends AbstractTemplate<UpUpOrderData> {
    @Override
    public void write(Packer packer, UpUpOrderData orderData, boolean required) throws IOException {
    }

    @Override
    public UpUpOrderData read(Unpacker unpacker, UpUpOrderData orderData, boolean required)
            throws IOException {
        // For an optional value a nil is consumed and gives null. Required values and non-nil
        // values are decoded by the unpacker as UpUpOrderData.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(UpUpOrderData.class);
    }
}
