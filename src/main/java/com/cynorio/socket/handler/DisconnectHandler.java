/*
 * Reacts to the server's disconnect packet by posting a stop event for the main service, removing
 * all sticky events so none are replayed to later subscribers, and closing the client.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.service.MainService;

import org.msgpack.type.Value;

/**
 * The server ends the connection: close it without reconnecting.
 */
public class DisconnectHandler extends AbstractPacketHandler<Value> {

    public DisconnectHandler(App app) {
        super(app, Value.class);
    }

    @Override
    public void handle(Value data) {
        app.getEventBus().post(new MainService.StopEvent());
        app.getEventBus().removeAllStickyEvents();
        app.getClient().close();
    }
}
