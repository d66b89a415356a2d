/*
 * MessagePack template that reads QrCodeData and tolerates a nil when the value is optional.
 */
package com.cynorio.socket.data.template;

import com.cynorio.socket.data.QrCodeData;

import java.io.IOException;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

public class QrCodeTemplate extends AbstractTemplate<QrCodeData> {
    @Override
    public void write(Packer packer, QrCodeData qrCodeData, boolean required)
            throws IOException {
    }

    @Override
    public QrCodeData read(Unpacker unpacker, QrCodeData qrCodeData,
                                    boolean required) throws IOException {
        // With required false, a nil is consumed and null returned. With required true, or when
        // the value is not nil, the unpacker reads it as QrCodeData.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        return unpacker.read(QrCodeData.class);
    }
}
