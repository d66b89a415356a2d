/*
 * MessagePack template for MultiTaxiOrderData, used when a packet body or field holds that type
 * and may be nil when optional.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.MultiTaxiOrderData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class MultiTaxiOrderTemplate extends AbstractTemplate<MultiTaxiOrderData> {
    @Override
    public void write(Packer packer, MultiTaxiOrderData orderData, boolean required) throws IOException {
    }

    @Override
    public MultiTaxiOrderData read(Unpacker unpacker, MultiTaxiOrderData orderData, boolean required)
            throws IOException {
        // A required value never goes through the nil check. An optional nil is skipped and yields
        // null, and any other value is decoded by the unpacker's read for MultiTaxiOrderData.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(MultiTaxiOrderData.class);
    }
}
