/*
 * Plugs the multi-taxi order format into the shared order-list handling by decoding each packet as
 * a MessagePack list of orders through MultiTaxiOrderTemplate.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.MultiTaxiOrderData;
import com.cynorio.socket.data.template.MultiTaxiOrderTemplate;

import org.msgpack.template.Templates;

public class MultiTaxiOrderHandler extends AbstractOrderPacketHandler<MultiTaxiOrderData> {

    public MultiTaxiOrderHandler(App app) {
        super(app, Templates.tList(new MultiTaxiOrderTemplate()));
    }
}
