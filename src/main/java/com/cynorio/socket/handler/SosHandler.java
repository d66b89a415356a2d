/*
 * Mirrors the server's SOS state into preferences: SosPacket.NO clears the in-danger flag,
 * SosPacket.YES sets it, and any other byte leaves it unchanged.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.packet.SosPacket;

public class SosHandler extends AbstractPacketHandler<Byte> {

    public SosHandler(App app) {
        super(app, Byte.class);
    }

    @Override
    public void handle(Byte data) {
        switch (data) {
            case SosPacket.NO:
                app.getPreferences().setInDanger(false);
                break;
            case SosPacket.YES:
                app.getPreferences().setInDanger(true);
        }
    }

}
