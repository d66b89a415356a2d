/*
 * A TCP client keeps at most one live connection to a server and reports its life to a
 * SocketClientListener. Control actions (open, close, reconn, and cleanup when a connection ends)
 * all run in order on one daemon executor thread, so the address, the closed flag and the pending
 * reconnect need no locks. Each Connection is its own reader thread. Once connected, it starts a
 * writer thread that drains a queue that send fills from any thread. Frames are a two-byte
 * unsigned length that counts the three-byte header, then a code byte, then the body.
 */
package com.cynorio.socket;

import android.util.Log;

import com.cynorio.socket.packet.ClientPacket;
import com.cynorio.socket.packet.DisconnectPacket;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.socket.packet.ServerPacket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * TCP client of the dispatch server.
 * Server packets: short length (whole packet), byte code, msgpack body.
 * The connection reads and writes on its own threads; open, close and reconn only
 * post to the client's control thread, so they may be called from any thread.
 */
public class Client {

    private static final String TAG = Client.class.getSimpleName();

    /**
     * Milliseconds passed to Socket.connect as the connect timeout.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Milliseconds that reconn waits before calling connect.
     */
    private static final long RECONNECT_DELAY = 5000;
    /**
     * Two length bytes plus one code byte. A frame whose length is 10 therefore carries a 7-byte
     * body.
     */
    private static final int HEADER_LENGTH = 3;

    private final SocketClientListener listener;
    private final ScheduledExecutorService executor;

    // Touched on the control thread only
    private String host;
    private int port;
    /**
     * Starts true, so connect and reconn do nothing until the first open.
     */
    private boolean closed = true;
    private ScheduledFuture<?> reconnectTask;

    /**
     * Volatile because send reads it from any thread, outside the executor.
     */
    private volatile Connection connection;

    public Client(SocketClientListener listener) {
        this.listener = listener;
        // A single thread runs every posted action and scheduled reconnect in submission order.
        this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "socket-client");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Connects to the server; does nothing when already connected (or connecting) there.
     */
    public void open(final String host, final int port) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doOpen(host, port);
            }
        });
    }

    /**
     * Ends the connection for good: tells the server (DisconnectPacket), no reconnection until the next open.
     */
    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closed = true;
                // Even if a scheduled reconnect still ran, connect would return because closed is
                // already true.
                cancelReconnect();
                Connection connection = Client.this.connection;
                Client.this.connection = null;
                if (connection != null) {
                    // quit sends DisconnectPacket after the packets already queued. If the
                    // connection is not yet connected, it falls back to abandon.
                    connection.quit();
                }
            }
        });
    }

    /**
     * Drops the connection and connects again after a pause.
     */
    public void reconn() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    return;
                }
                // abandon, not quit, so the old connection ends without an error report or a
                // DisconnectPacket.
                disconnect();
                cancelReconnect();
                reconnectTask = executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before connect, so a later doOpen sees no pending reconnect once
                        // this attempt has started.
                        reconnectTask = null;
                        connect();
                    }
                }, RECONNECT_DELAY, TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * Queues the packet; it is written on the connection's writer thread.
     */
    public void send(Packet packet) {
        Connection connection = this.connection;
        // offer fails while there is no connection, while it is still connecting, or after it has
        // ended. The packet is logged and dropped, never retried.
        if (connection == null || !connection.offer(packet)) {
            Log.w(TAG, "Not connected, packet dropped: " + packet);
        }
    }

    private void doOpen(String host, int port) {
        boolean sameAddress = host != null && host.equals(this.host) && port == this.port;
        // Skips only a repeat open of the same address while a connection or reconnect is live.
        // For example, open("a",1) twice does nothing the second time, but open("b",1) abandons
        // the current connection and connects anew.
        if (!closed && sameAddress && (connection != null || reconnectTask != null)) {
            return;
        }
        this.host = host;
        this.port = port;
        closed = false;
        cancelReconnect();
        disconnect();
        connect();
    }

    private void connect() {
        // Prevents starting a second reader thread or reconnecting after close.
        if (closed || connection != null) {
            return;
        }
        if (host == null) {
            Log.w(TAG, "No server address");
            return;
        }
        connection = new Connection(host, port);
        connection.start();
    }

    private void disconnect() {
        Connection connection = this.connection;
        this.connection = null;
        if (connection != null) {
            connection.abandon();
        }
    }

    private void cancelReconnect() {
        if (reconnectTask != null) {
            reconnectTask.cancel(false);
            reconnectTask = null;
        }
    }

    /**
     * Called on the reader thread and posted to the control thread. The identity check keeps an
     * old connection ending late from clearing a newer one that replaced it.
     */
    private void connectionEnded(final Connection ended) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (connection == ended) {
                    connection = null;
                }
            }
        });
    }

    private class Connection extends Thread {

        private final String host;
        private final int port;
        /**
         * Created unconnected so that abandon can close it mid-connect, making socket.connect
         * throw.
         */
        private final Socket socket = new Socket();
        /**
         * Unbounded, so offer succeeds whenever connected is true.
         */
        private final BlockingQueue<Packet> queue = new LinkedBlockingQueue<>();
        private Thread writer;
        private OutputStream out;

        private volatile boolean connected;
        private volatile boolean abandoned;
        /**
         * Set by quit or by a server DISCONNECT frame. It suppresses the error report when the
         * socket then closes.
         */
        private volatile boolean quitting;

        Connection(String host, int port) {
            super("socket-reader");
            setDaemon(true);
            this.host = host;
            this.port = port;
        }

        boolean offer(Packet packet) {
            // connected becomes true only after the streams are set up, so packets sent while
            // connecting are dropped.
            return connected && queue.offer(packet);
        }

        /** Writes the disconnect packet after the queued ones; ends when the server closes, without reporting an error */
        void quit() {
            quitting = true;
            if (!offer(new DisconnectPacket())) {
                abandon();
            }
        }

        /** Closes the socket without reporting an error or reconnecting */
        void abandon() {
            abandoned = true;
            // Closing the socket wakes a blocked connect or read with an exception, which run then
            // ignores because abandoned is set.
            closeSocket();
        }

        @Override
        public void run() {
            Exception error = null;
            try {
                listener.onConnecting(Client.this);
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                // abandon may land just after connect succeeded. The finally block still closes
                // the socket, but onConnected is never called.
                if (abandoned) {
                    return;
                }
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

                // Set before the writer starts, so queued packets always find out already
                // assigned.
                connected = true;
                writer = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        write();
                    }
                }, "socket-writer");
                writer.setDaemon(true);
                writer.start();
                Log.d(TAG, "Connected to " + host + ":" + port);
                listener.onConnected(Client.this);

                read(in);
            } catch (Exception e) {
                error = e;
            } finally {
                // onDisconnected fires only for connections that got onConnected, never for a
                // failed connect.
                boolean wasConnected = connected;
                connected = false;
                closeSocket();
                if (writer != null) {
                    writer.interrupt();
                }
                // Cleanup runs before the listener callbacks. A reconnect they trigger then sees
                // this connection cleared, because both actions are queued in order on the
                // executor.
                connectionEnded(this);
                if (wasConnected) {
                    listener.onDisconnected(Client.this);
                }
                // An EOF after the server's DISCONNECT frame, or after quit or abandon, is
                // expected and goes unreported.
                if (error != null && !abandoned && !quitting) {
                    Log.w(TAG, "Connection error: " + error);
                    listener.onExceptionCaught(Client.this, error);
                }
            }
        }

        private void read(DataInputStream in) throws IOException {
            // The loop usually ends by an exception, such as EOFException when the server closes
            // or SocketException when closeSocket runs.
            while (!abandoned) {
                int length = in.readUnsignedShort();
                // A length of exactly 3 is valid and gives an empty body. Anything smaller ends
                // the connection as an error.
                if (length < HEADER_LENGTH) {
                    throw new IOException("Wrong packet length: " + length);
                }
                byte code = in.readByte();
                if (code == PacketCode.DISCONNECT_PACKET_CODE) {
                    quitting = true; // the server ends the connection: its close is no error
                }
                byte[] body = new byte[length - HEADER_LENGTH];
                in.readFully(body);

                // Rebuilds the whole frame, header included, for the raw callback. flip leaves
                // position 0 and limit length.
                ByteBuffer buffer = ByteBuffer.allocate(length);
                buffer.putShort((short) length);
                buffer.put(code);
                buffer.put(body);
                buffer.flip();

                listener.onRead(Client.this, buffer);
                // The parsed callback gets the same code and body. The buffer holds its own copy
                // of the body.
                listener.onRead(Client.this, new ServerPacket(code, body));
            }
        }

        private void write() {
            try {
                while (true) {
                    // Blocks until a packet arrives. The reader's finally interrupts it when the
                    // connection ends.
                    Packet packet = queue.take();
                    byte[] bytes;
                    try {
                        bytes = packet.toByteArray();
                    } catch (IOException | RuntimeException e) {
                        Log.e(TAG, "Can't serialize " + packet, e);
                        // A packet that fails to serialize is skipped, and the writer goes on with
                        // the next one.
                        continue;
                    }

                    out.write(bytes);
                    out.flush();

                    // Callback failures are only logged so they cannot stop the writer.
                    try {
                        if (packet instanceof ClientPacket) {
                            ((ClientPacket) packet).onWrite();
                        }
                        listener.onWrite(Client.this, packet);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "onWrite", e);
                    }
                    if (packet instanceof DisconnectPacket) {
                        try {
                            // Half-closes the socket: nothing more is written, but the reader
                            // keeps reading until the server closes its side.
                            socket.shutdownOutput(); // the reader ends when the server closes
                        } catch (IOException e) {
                            // the server closed first
                        }
                        return;
                    }
                }
            } catch (InterruptedException e) {
                // connection ended
            } catch (IOException e) {
                Log.w(TAG, "Write failed: " + e);
                // Closing the socket makes the reader's blocked read throw, so the reader's
                // finally handles cleanup and the error report.
                closeSocket(); // the reader reports the error
            }
        }

        private void closeSocket() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close", e);
            }
        }
    }
}
