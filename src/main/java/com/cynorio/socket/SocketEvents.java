/*
 * Event types posted on the app's event bus, so the UI and services learn of authentication,
 * connection state changes, errors, decoded server packets and the pending-response flag. Each one
 * carries its payload in a public final field that its constructor sets.
 */
package com.cynorio.socket;

import com.cynorio.socket.packet.ServerPacket;

public class SocketEvents {

    /**
     * Server accepted login and password
     */
    public static class AuthEvent {
    }

    /**
     * Connection state: 2 - disconnected, 3 - connecting, 4 - connected
     */
    public static class ConnectionStateEvent {
        /**
         * One of the state codes listed above; the constructor stores any int without checking its
         * range.
         */
        public final int state;

        public ConnectionStateEvent(int state) {
            this.state = state;
        }
    }

    public static class ExceptionEvent {
        public final Throwable e;

        public ExceptionEvent(Throwable e) {
            this.e = e;
        }
    }

    public static class PacketReadEvent {
        public final ServerPacket packet;

        public PacketReadEvent(ServerPacket packet) {
            this.packet = packet;
        }
    }

    /**
     * True while a packet waits for the server's answer
     */
    public static class PendingResponseEvent {
        public final boolean pending;

        public PendingResponseEvent(boolean pending) {
            this.pending = pending;
        }
    }
}
