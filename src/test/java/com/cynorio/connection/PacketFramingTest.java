/*
 * Checks the wire format two ways: the bytes each packet class produces, and a live Client over a
 * loopback socket. The live part writes server frames into the socket, collects what the client
 * decodes through its listener, then reads the client's outgoing frames straight off the server
 * side. The listener hands packets from the client's reading thread to the test thread through a
 * blocking queue and signals the connect through a latch.
 */
package com.cynorio.connection;

import com.cynorio.socket.Client;
import com.cynorio.socket.Packet;
import com.cynorio.socket.SocketClientListener;
import com.cynorio.socket.packet.AckPacket;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.socket.packet.ServerPacket;
import com.cynorio.socket.packet.TakeParkingPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The wire: client packets carry short length = body + 1, server packets short length = body + 3. */
@RunWith(RobolectricTestRunner.class)
public class PacketFramingTest {

    @Test
    public void framesBothWays() throws Exception {
        // The body is 300 packed with MessagePack; the expected frame is a 2-byte length of
        // body.length + 1, the code byte, then the body, hence the 3 + body.length bytes
        // allocated.
        byte[] body = new MessagePack().write(300);
        assertArrayEquals(ByteBuffer.allocate(3 + body.length).putShort((short) (body.length + 1))
                .put(PacketCode.TAKE_PARKING_PACKET_CODE).put(body).array(), new TakeParkingPacket(300).toByteArray());
        // With an empty body the length is 1, written big-endian as 0 then 1, followed by the
        // single code byte.
        assertArrayEquals(new byte[]{0, 1, 127}, new AckPacket().toByteArray());
        byte[] queues = new MessagePack().write(new int[]{1, 2, 3});
        byte[] serverBytes = new ServerPacket(PacketCode.PARKINGS_QUEUES_PACKET_CODE, queues).toByteArray();
        // A server frame's leading short equals its whole size, because body + 3 counts the two
        // length bytes and the code byte.
        assertEquals(serverBytes.length, ByteBuffer.wrap(serverBytes).getShort());

        // the client reads what a server writes and writes its packets as the server reads them
        final BlockingQueue<ServerPacket> read = new LinkedBlockingQueue<>();
        // Counted down in onConnected; sending waits on it so the packet is not sent before the
        // client reports the connection.
        final CountDownLatch connected = new CountDownLatch(1);
        Client client = new Client(new SocketClientListener() {
            public void onConnecting(Client client) {
            }

            public void onConnected(Client client) {
                connected.countDown();
            }

            public void onRead(Client client, Packet packet) {
                // onRead runs on the client's own thread; the blocking queue lets the test thread
                // poll for each decoded packet with a timeout.
                read.add((ServerPacket) packet);
            }

            public void onRead(Client client, ByteBuffer buffer) {
            }

            public void onWrite(Client client, Packet packet) {
            }

            public void onDisconnected(Client client) {
            }

            public void onExceptionCaught(Client client, Throwable e) {
            }
        });
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The client dials before accept is called; the backlog of one holds the pending
            // connection until then.
            client.open("127.0.0.1", server.getLocalPort());
            try (Socket socket = server.accept()) {
                // Both frames go out back to back, so the client must split them by their length
                // prefix; the second has an empty body, checking a zero-length read.
                socket.getOutputStream().write(serverBytes);
                socket.getOutputStream().write(new ServerPacket(PacketCode.ACK_PACKET_CODE, new byte[0]).toByteArray());
                // poll returns null after five seconds if nothing was decoded, and the following
                // getCode then fails the test.
                ServerPacket packet = read.poll(5, TimeUnit.SECONDS);
                assertEquals(PacketCode.PARKINGS_QUEUES_PACKET_CODE, packet.getCode());
                assertArrayEquals(queues, packet.getBody());
                packet = read.poll(5, TimeUnit.SECONDS);
                assertEquals(PacketCode.ACK_PACKET_CODE, packet.getCode());
                assertEquals(0, packet.getBody().length);

                assertTrue(connected.await(5, TimeUnit.SECONDS));
                client.send(new TakeParkingPacket(300));
                // Closing right after sending means the socket then holds the take-parking frame,
                // a one-byte disconnect frame, and end of stream, in that order.
                client.close();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The length read here is body.length + 1, the same as in the static check above.
                assertEquals(body.length + 1, in.readUnsignedShort());
                assertEquals(PacketCode.TAKE_PARKING_PACKET_CODE, in.readByte());
                byte[] sent = new byte[body.length];
                in.readFully(sent);
                assertArrayEquals(body, sent);
                // closing, the client says goodbye
                assertEquals(1, in.readUnsignedShort());
                assertEquals(PacketCode.DISCONNECT_PACKET_CODE, in.readByte());
                assertEquals(-1, in.read());
            }
        }
    }
}
