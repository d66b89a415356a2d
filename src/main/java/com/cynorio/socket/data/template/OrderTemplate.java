/*
 * MessagePack template for CommonOrderData. BroadcastOrderHandler wraps it in Templates.tList, so
 * each list element is read through it.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.CommonOrderData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class OrderTemplate extends AbstractTemplate<CommonOrderData> {
    @Override
    public void write(Packer packer, CommonOrderData orderData, boolean required) throws IOException {
    }

    @Override
    public CommonOrderData read(Unpacker unpacker, CommonOrderData orderData, boolean required)
            throws IOException {
        // For an optional element a nil is consumed and becomes null. Otherwise the unpacker
        // decodes the value as CommonOrderData.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(CommonOrderData.class);
    }
}
