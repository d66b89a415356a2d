/*
 * Plugs the RBT order format into the shared order-list handling by decoding each packet as a
 * MessagePack list through RbtOrderTemplate.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.RbtOrderData;
import com.cynorio.socket.data.template.RbtOrderTemplate;

import org.msgpack.template.Templates;

public class RbtOrderHandler extends AbstractOrderPacketHandler<RbtOrderData> {

    public RbtOrderHandler(App app) {
        super(app, Templates.tList(new RbtOrderTemplate()));
    }

}
