/*
 * MessagePack template that reads CommonTariffData and maps an optional nil to null.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.CommonTariffData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class TariffTemplate extends AbstractTemplate<CommonTariffData> {
    @Override
    public void write(Packer packer, CommonTariffData tariffData, boolean required)
            throws IOException {
    }

    @Override
    public CommonTariffData read(Unpacker unpacker, CommonTariffData tariffData, boolean required)
            throws IOException {
        // Only non-required reads test for nil. A nil there is consumed and returns null;
        // everything else is decoded by the unpacker as CommonTariffData.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(CommonTariffData.class);
    }
}
