/*
 * Broadcast order packets are decoded as a list of CommonOrderData through OrderTemplate. They are
 * then handled by the shared AbstractOrderPacketHandler logic.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.CommonOrderData;
import com.cynorio.socket.data.template.OrderTemplate;

import org.msgpack.template.Templates;

public class BroadcastOrderHandler extends AbstractOrderPacketHandler<CommonOrderData> {
    public BroadcastOrderHandler(App app) {
        super(app, Templates.tList(new OrderTemplate()));
    }
}
