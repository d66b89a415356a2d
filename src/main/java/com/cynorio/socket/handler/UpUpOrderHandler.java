/*
 * Decodes the payload as a list of UpUpOrderData through a list template built on
 * UpUpOrderTemplate, leaving all order handling to the base class.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.UpUpOrderData;
import com.cynorio.socket.data.template.UpUpOrderTemplate;

import org.msgpack.template.Templates;

public class UpUpOrderHandler extends AbstractOrderPacketHandler<UpUpOrderData> {

    public UpUpOrderHandler(App app) {
        super(app, Templates.tList(new UpUpOrderTemplate()));
    }

}
