/*
 * Decodes a list of exchange orders with the exchange order template and leaves their handling to
 * the shared order packet handler base.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.ExchangeOrderData;
import com.cynorio.socket.data.template.ExchangeOrderTemplate;

import org.msgpack.template.Templates;

public class ExchangeOrderHandler extends AbstractOrderPacketHandler<ExchangeOrderData> {

    public ExchangeOrderHandler(App app) {
        super(app, Templates.tList(new ExchangeOrderTemplate()));
    }

}
