package com.cynorio.socket;

import com.cynorio.App;
import com.cynorio.socket.packet.ClientPacket;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.socket.packet.ServerPacket;

/**
 * Tells the UI (PendingResponseEvent) while a packet that needs an answer waits for it.
 * Packets name no response code, so any packet read but the ack answers.
 */
public class ResponseHandler {

    private final App app;
    private boolean pending;

    public ResponseHandler(App app) {
        this.app = app;
    }

    public void onWrite(ClientPacket packet) {
        if (packet.isResponseRequired()) {
            setPending(true);
        }
    }

    public void onRead(ServerPacket packet) {
        if (packet.getCode() != PacketCode.ACK_PACKET_CODE) {
            setPending(false);
        }
    }

    public synchronized void onDisconnected() {
        pending = false;
        app.getEventBus().post(new SocketEvents.PendingResponseEvent(false));
    }

    private synchronized void setPending(boolean pending) {
        if (this.pending != pending) {
            this.pending = pending;
            app.getEventBus().post(new SocketEvents.PendingResponseEvent(pending));
        }
    }
}
