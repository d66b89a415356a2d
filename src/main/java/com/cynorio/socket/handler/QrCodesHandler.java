/*
 * Passes the whole decoded list of QR codes to a runner posted on the UI thread; nothing is stored
 * here.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.QrCodeData;
import com.cynorio.socket.data.template.QrCodeTemplate;
import com.cynorio.ui.activity.QrCodeActivity;

import java.util.List;

import org.msgpack.template.Templates;

public class QrCodesHandler extends AbstractPacketHandler<List<QrCodeData>> {

    @SuppressWarnings("unused")
    private static final String TAG = QrCodesHandler.class.getSimpleName();

    public QrCodesHandler(App app) {
        super(app, Templates.tList(new QrCodeTemplate()));
    }

    @Override
    public void handle(List<QrCodeData> data) {
        runOnUiThread(new QrCodeActivity.QrCodeActivityRunner(app, data));
    }
}
