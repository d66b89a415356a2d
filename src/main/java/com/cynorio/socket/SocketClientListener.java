/*
 * Callbacks through which a socket client reports connecting, connected, each packet read (decoded
 * or as a raw buffer), each packet written, disconnect and errors, each with the client that
 * raised it.
 */
package com.cynorio.socket;

import java.nio.ByteBuffer;

public interface SocketClientListener {

    void onConnecting(Client client);

    void onConnected(Client client);

    void onRead(Client client, Packet packet);

    void onRead(Client client, ByteBuffer buffer);

    void onWrite(Client client, Packet packet);

    void onDisconnected(Client client);

    void onExceptionCaught(Client client, Throwable e);

}
