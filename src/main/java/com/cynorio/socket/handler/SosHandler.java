package com.cynorio.socket.handler;

import com.cynorio.App;

public class SosHandler extends AbstractPacketHandler<Byte> {

    public SosHandler(App app) {
        super(app, Byte.class);
    }

    @Override
    public void handle(Byte data) {
        switch (data) {
            case 0:
                app.getPreferences().setInDanger(false);
                break;
            case 1:
                app.getPreferences().setInDanger(true);
        }
    }

}
