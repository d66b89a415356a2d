/*
 * MessagePack template that reads ExchangeOrderData values and lets an optional slot hold nil.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.ExchangeOrderData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class ExchangeOrderTemplate extends AbstractTemplate<ExchangeOrderData> {
    @Override
    public void write(Packer packer, ExchangeOrderData orderData, boolean required) throws IOException {
    }

    @Override
    public ExchangeOrderData read(Unpacker unpacker, ExchangeOrderData orderData, boolean required) throws IOException {
        // The short-circuit calls trySkipNil only when required is false. A nil found there is
        // consumed and returned as null. Anything else is read by the unpacker as
        // ExchangeOrderData.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(ExchangeOrderData.class);
    }
}
