/*
 * Queues accept-order packets and sends them to the socket client one per call to accept, no more
 * often than every 100 ms. add picks the packet class from the order source, so the owner has to
 * call accept repeatedly to drain the queue. The whole queue is dropped once a current order
 * exists, and also on every auth event.
 */
package com.cynorio.filter;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.Packet;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.packet.AbstractAcceptOrderPacket;
import com.cynorio.socket.packet.AcceptExchangeOrderPacket;
import com.cynorio.socket.packet.AcceptMultiTaxiOrderPacket;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.socket.packet.AcceptRbtOrderPacket;
import com.cynorio.socket.packet.AcceptUpUpOrderPacket;

import java.util.LinkedList;

public class OrderAcceptManager {

    /**
     * Minimum gap in milliseconds between two sent packets.
     */
    private static final int THROTTLE_DELAY = 100;
    private App app;
    /**
     * Packets are sent first in, first out, in the order the orders were added.
     */
    private LinkedList<AbstractAcceptOrderPacket> packets = new LinkedList<>();

    /**
     * Starts at 0, so the first accept sends at once.
     */
    private long lastAccept;


    public OrderAcceptManager(App app) {
        this.app = app;
        app.getEventBus().register(this);
    }

    public void add(Order order) {
        switch (order.source) {
            case RBT:
                packets.add(new AcceptRbtOrderPacket(order.orderId, -1));
                break;
            case UPUP:
                packets.add(new AcceptUpUpOrderPacket(order.orderId, -1));
                break;
            case MULTI_TAXI:
                packets.add(new AcceptMultiTaxiOrderPacket(order.orderId, -1));
                break;
            case EXCHANGE:
                packets.add(new AcceptExchangeOrderPacket(order.orderId, -1));
                break;
            // Any other source uses the plain AcceptOrderPacket.
            default:
                packets.add(new AcceptOrderPacket(order.orderId, -1));
                break;
        }
    }

    public void accept() {

        Order currentOrder = Order.getCurrentOrder();
        // Once the driver has a current order, pending accepts are discarded rather than kept for
        // later.
        if (currentOrder != null) {
            packets.clear();
            return;
        }

        // The gap must be strictly over 100 ms: with lastAccept at 1000, a call at 1050 sends
        // nothing and a call at 1101 sends.
        if (System.currentTimeMillis() - lastAccept > THROTTLE_DELAY) {
            Packet packet = packets.poll();
            if (packet != null) {
                app.getClient().send(packet);
                // The time is stamped only when a packet was actually sent, so an empty queue
                // never delays the next one.
                lastAccept = System.currentTimeMillis();
            }
        }
    }

    public void onEvent(SocketEvents.AuthEvent event) {
        // Packets queued before re-authentication are dropped.
        packets.clear();
    }
}
