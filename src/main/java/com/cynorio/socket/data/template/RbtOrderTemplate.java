/*
 * MessagePack template for RbtOrderData that turns an optional nil into null.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.RbtOrderData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class RbtOrderTemplate extends AbstractTemplate<RbtOrderData> {
    @Override
    public void write(Packer packer, RbtOrderData orderData, boolean required) throws IOException {
    }

    @Override
    public RbtOrderData read(Unpacker unpacker, RbtOrderData orderData, boolean required)
            throws IOException {
        // trySkipNil is evaluated only when required is false. A nil is consumed and gives null;
        // other values are decoded as RbtOrderData by the unpacker.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(RbtOrderData.class);
    }
}
