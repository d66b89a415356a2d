/*
 * Bridges the socket client to the rest of the app. Each decoded server packet is looked up by its
 * code byte in a handler table built once in the constructor. The matching handler runs on a
 * per-connection single-thread executor, so handlers execute one at a time in arrival order.
 * Reads, writes and disconnects also go to an idle tracker and a response tracker, and connection
 * state changes are posted to the event bus as sticky events. onConnected must run before any
 * packet is dispatched, because it creates the executor, sends the auth packet and clears
 * per-session data; onDisconnected shuts that executor down.
 */
package com.cynorio.socket;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.handler.AbstractPacketHandler;
import com.cynorio.socket.handler.AcceptExchangeOrderHandler;
import com.cynorio.socket.handler.AcceptExternalOrderHandler;
import com.cynorio.socket.handler.AcceptOrderHandler;
import com.cynorio.socket.handler.AuthHandler;
import com.cynorio.socket.handler.BanHandler;
import com.cynorio.socket.handler.BankCardPaymentStateHandler;
import com.cynorio.socket.handler.BreakHandler;
import com.cynorio.socket.handler.BroadcastOrderHandler;
import com.cynorio.socket.handler.CancelOrderHandler;
import com.cynorio.socket.handler.CheckUpdateHandler;
import com.cynorio.socket.handler.CleanBroadcastOrdersHandler;
import com.cynorio.socket.handler.CloseSessionHandler;
import com.cynorio.socket.handler.ConfigHandler;
import com.cynorio.socket.handler.CurrentOrderHandler;
import com.cynorio.socket.handler.DeleteDriverFromAllParkingsHandler;
import com.cynorio.socket.handler.DeleteOrderHandler;
import com.cynorio.socket.handler.DisconnectHandler;
import com.cynorio.socket.handler.DriverInDangerHandler;
import com.cynorio.socket.handler.DriverLocationHandler;
import com.cynorio.socket.handler.DriversStatesHandler;
import com.cynorio.socket.handler.ExchangeOrderHandler;
import com.cynorio.socket.handler.ExchangeTariffHandler;
import com.cynorio.socket.handler.IllegitimateOrderHandler;
import com.cynorio.socket.handler.LeaveAllParkingsHandler;
import com.cynorio.socket.handler.MessageHandler;
import com.cynorio.socket.handler.MultiTaxiOrderAcceptedHandler;
import com.cynorio.socket.handler.MultiTaxiOrderHandler;
import com.cynorio.socket.handler.MultiTaxiTariffHandler;
import com.cynorio.socket.handler.NotificationHandler;
import com.cynorio.socket.handler.OpenSessionHandler;
import com.cynorio.socket.handler.OrderDetailsHandler;
import com.cynorio.socket.handler.OrderHandler;
import com.cynorio.socket.handler.OrderStateHandler;
import com.cynorio.socket.handler.ParkingUpdateHandler;
import com.cynorio.socket.handler.ParkingsQueuesHandler;
import com.cynorio.socket.handler.PullTaximeterStateHandler;
import com.cynorio.socket.handler.QrCodesHandler;
import com.cynorio.socket.handler.QuestionHandler;
import com.cynorio.socket.handler.RatingHandler;
import com.cynorio.socket.handler.RbtOrderAcceptedHandler;
import com.cynorio.socket.handler.RbtOrderHandler;
import com.cynorio.socket.handler.RbtTariffHandler;
import com.cynorio.socket.handler.ReservedOrdersHandler;
import com.cynorio.socket.handler.RestoreOrderHandler;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.socket.handler.SosHandler;
import com.cynorio.socket.handler.TakeParkingHandler;
import com.cynorio.socket.handler.TariffZoneHandler;
import com.cynorio.socket.handler.TransferHandler;
import com.cynorio.socket.handler.UpUpOrderAcceptedHandler;
import com.cynorio.socket.handler.UpUpOrderHandler;
import com.cynorio.socket.handler.UpUpTariffHandler;
import com.cynorio.socket.handler.UpdateOrderHandler;
import com.cynorio.socket.packet.AuthPacket;
import com.cynorio.socket.packet.ClientPacket;
import com.cynorio.socket.packet.DriverLocationPacket;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.socket.packet.ServerPacket;

import de.greenrobot.event.EventBus;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketHandler implements SocketClientListener {

    private static final String TAG = SocketHandler.class.getSimpleName();

    /**
     * Kept for onConnected, which builds the auth packet from it and resets its preferences.
     */
    private App app;
    private final EventBus eventBus;
    /**
     * Receives every raw read, write, connect and disconnect; decoded packets never reach it.
     */
    private final IdleHandler idleHandler;
    /**
     * Sees every decoded inbound packet (including ACK and codes with no handler), every outbound
     * client packet, and each disconnect.
     */
    private final ResponseHandler responseHandler;
    /**
     * Maps a code byte to its handler. It is filled once in the constructor and only read
     * afterwards; as a HashMap, registering the same code twice would silently keep only the later
     * handler.
     */
    private final Map<Byte, AbstractPacketHandler> handlers = new HashMap<>();
    /**
     * Null until the first onConnected. A fresh executor replaces it on each connect and it is
     * shut down on each disconnect, because a shut-down executor cannot accept new tasks.
     */
    private ExecutorService executor;

    /**
     * The helpers and the handler table are all built here, so every handler instance lives as
     * long as this object and is reused across reconnects.
     */
    public SocketHandler(App app) {
        this.app = app;
        eventBus = app.getEventBus();
        idleHandler = new IdleHandler(app);
        responseHandler = new ResponseHandler(app);
        registerPacketHandlers(app);
    }

    /**
     * Every code gets its own handler instance even when the class repeats: DeleteOrderHandler
     * serves five codes and AcceptExternalOrderHandler serves three, each as a separate object.
     */
    private void registerPacketHandlers(App app) {
        handlers.put(PacketCode.AUTH_PACKET_CODE, new AuthHandler(app));
        handlers.put(PacketCode.ACCEPT_ORDER_PACKET_CODE, new AcceptOrderHandler(app));
        handlers.put(PacketCode.BAN_PACKET_CODE, new BanHandler(app));
        handlers.put(PacketCode.BROADCAST_PACKET_CODE, new BroadcastOrderHandler(app));
        handlers.put(PacketCode.CANCEL_ORDER_PACKET_CODE, new CancelOrderHandler(app));
        handlers.put(PacketCode.CHECK_UPDATE_PACKET_CODE, new CheckUpdateHandler(app));
        handlers.put(PacketCode.CLEAN_BROADCAST_PACKET_CODE, new CleanBroadcastOrdersHandler(app));
        handlers.put(PacketCode.CLOSE_SESSION_PACKET_CODE, new CloseSessionHandler(app));
        handlers.put(PacketCode.DELETE_DRIVER_FROM_ALL_PARKINGS_CODE, new DeleteDriverFromAllParkingsHandler(app));
        handlers.put(PacketCode.DELETE_ORDER_PACKET_CODE, new DeleteOrderHandler(app));
        handlers.put(PacketCode.DISCONNECT_PACKET_CODE, new DisconnectHandler(app));
        handlers.put(PacketCode.DRIVER_IN_DANGER_PACKET_CODE, new DriverInDangerHandler(app));
        // This key comes from the packet class's own CODE constant rather than from PacketCode.
        handlers.put(DriverLocationPacket.CODE, new DriverLocationHandler(app));
        handlers.put(PacketCode.DRIVER_STATE_PACKET_CODE, new DriversStatesHandler(app));
        handlers.put(PacketCode.LEAVE_ALL_PARKINGS_PACKET_CODE, new LeaveAllParkingsHandler(app));
        handlers.put(PacketCode.MESSAGE_PACKET_CODE, new MessageHandler(app));
        handlers.put(PacketCode.OPEN_SESSION_PACKET_CODE, new OpenSessionHandler(app));
        handlers.put(PacketCode.ORDER_PACKET_CODE, new OrderHandler(app));
        handlers.put(PacketCode.ORDER_DETAILS_PACKET_CODE, new OrderDetailsHandler(app));
        handlers.put(PacketCode.PARKINGS_QUEUES_PACKET_CODE, new ParkingsQueuesHandler(app));
        handlers.put(PacketCode.ANSWER_PACKET_CODE, new QuestionHandler(app));
        handlers.put(PacketCode.RATING_PACKET_CODE, new RatingHandler(app));
        handlers.put(PacketCode.RESERVED_ORDERS_PACKET_CODE, new ReservedOrdersHandler(app));
        handlers.put(PacketCode.SESSION_OPENED_PACKET_CODE, new SessionOpenedHandler(app));
        handlers.put(PacketCode.CURRENT_ORDER_PACKET_CODE, new CurrentOrderHandler(app));
        handlers.put(PacketCode.SOS_PACKET_CODE, new SosHandler(app));
        handlers.put(PacketCode.BREAK_PACKET_CODE, new BreakHandler(app));
        handlers.put(PacketCode.CONFIG_PACKET_CODE, new ConfigHandler(app));
        handlers.put(PacketCode.TAKE_PARKING_PACKET_CODE, new TakeParkingHandler(app));
        handlers.put(PacketCode.ORDER_STATE_PACKET_CODE, new OrderStateHandler(app));
        handlers.put(PacketCode.PARKING_UPDATE_PACKET_CODE, new ParkingUpdateHandler(app));
        handlers.put(PacketCode.TARIFF_ZONE_PACKET_CODE, new TariffZoneHandler(app));
        handlers.put(PacketCode.ORDER_UPDATE_PACKET_CODE, new UpdateOrderHandler(app));
        handlers.put(PacketCode.ORDER_RESTORE_PACKET_CODE, new RestoreOrderHandler(app));
        handlers.put(PacketCode.ILLEGITIMATE_ORDER_PACKET_CODE, new IllegitimateOrderHandler(app));
        handlers.put(PacketCode.UPUP_ORDERS, new UpUpOrderHandler(app));
        handlers.put(PacketCode.ACCEPT_UPUP_ORDER, new AcceptExternalOrderHandler(app));
        handlers.put(PacketCode.UPUP_ORDER_ACCEPTED, new UpUpOrderAcceptedHandler(app));
        handlers.put(PacketCode.UPUP_ORDER_DELETE, new DeleteOrderHandler(app));
        handlers.put(PacketCode.UPUP_TARIFF, new UpUpTariffHandler(app));
        handlers.put(PacketCode.RBT_ORDERS, new RbtOrderHandler(app));
        handlers.put(PacketCode.ACCEPT_RBT_ORDER, new AcceptExternalOrderHandler(app));
        handlers.put(PacketCode.RBT_ORDER_ACCEPTED, new RbtOrderAcceptedHandler(app));
        handlers.put(PacketCode.RBT_ORDER_DELETE, new DeleteOrderHandler(app));
        handlers.put(PacketCode.RBT_TARIFF, new RbtTariffHandler(app));
        handlers.put(PacketCode.EXCHANGE_ORDERS, new ExchangeOrderHandler(app));
        handlers.put(PacketCode.EXCHANGE_ORDER_DELETE, new DeleteOrderHandler(app));
        handlers.put(PacketCode.EXCHANGE_ORDER_ACCEPT, new AcceptExchangeOrderHandler(app));
        handlers.put(PacketCode.EXCHANGE_TARIFF, new ExchangeTariffHandler(app));
        handlers.put(PacketCode.TRANSFER, new TransferHandler(app));
        handlers.put(PacketCode.PULL_TAXIMETER_STATE, new PullTaximeterStateHandler(app));
        handlers.put(PacketCode.BANK_CARD_PAYMENT_STATE, new BankCardPaymentStateHandler(app));
        handlers.put(PacketCode.SHOW_QR_CODES, new QrCodesHandler(app));
        handlers.put(PacketCode.SHOW_NOTIFICATION, new NotificationHandler(app));
        handlers.put(PacketCode.MULTI_TAXI_ORDERS, new MultiTaxiOrderHandler(app));
        handlers.put(PacketCode.ACCEPT_MULTI_TAXI_ORDER, new AcceptExternalOrderHandler(app));
        handlers.put(PacketCode.MULTI_TAXI_ORDER_ACCEPTED, new MultiTaxiOrderAcceptedHandler(app));
        handlers.put(PacketCode.MULTI_TAXI_ORDER_DELETE, new DeleteOrderHandler(app));
        handlers.put(PacketCode.MULTI_TAXI_TARIFF, new MultiTaxiTariffHandler(app));
    }

    /**
     * Dispatch path for decoded packets. It assumes the client passes only ServerPacket instances
     * here; anything else makes the cast throw ClassCastException on the reading thread.
     */
    @Override
    public void onRead(final Client client, Packet rawPacket) {
        final ServerPacket packet = (ServerPacket) rawPacket;
        Log.d(TAG, "Read:" + packet.toString());
        // Response tracking runs for every packet, whether or not a handler exists for it.
        responseHandler.onRead(packet);
        // Posted synchronously before the handler task is queued, so subscribers may see the
        // packet before the handler's effects.
        eventBus.post(new SocketEvents.PacketReadEvent(packet));
        final AbstractPacketHandler handler = handlers.get(packet.getCode());
        if (handler != null) {
            Log.d(TAG, "Execute handler: " + handler.getClass().getSimpleName());
            // Handing off to the single-thread executor keeps handlers off the read callback while
            // keeping arrival order: two packets read back to back are handled strictly one after
            // the other.
            executor.execute(new Runnable() {
                public void run() {
                    handler.handle(packet);
                }
            });
        } else if (packet.getCode() != PacketCode.ACK_PACKET_CODE) {
            String message = "Packet handler not found. Packet Code:" + packet.getCode();
            Crashlytics.log(Log.WARN, TAG, message);
        }
    }

    /**
     * Raw-bytes callback: it only marks inbound activity for the idle tracker, while decoding and
     * dispatch go through the packet overload above.
     */
    @Override
    public void onRead(Client client, ByteBuffer buffer) {
        idleHandler.onRead(client);
    }

    /**
     * Every outgoing packet is logged and reported to both trackers; the cast assumes the client
     * writes only ClientPacket instances.
     */
    @Override
    public void onWrite(Client client, Packet packet) {
        Log.d(TAG, "Write:" + packet.toString());
        idleHandler.onWrite(client);
        responseHandler.onWrite((ClientPacket) packet);
    }

    /**
     * Sticky post, so a subscriber that registers later still receives this latest connection
     * state.
     */
    @Override
    public void onConnecting(Client client) {
        Log.d(TAG, "Connecting");
        eventBus.postSticky(new SocketEvents.ConnectionStateEvent(3));
    }

    /**
     * Sets up a new session in order: the executor first so dispatch works, then the idle tracker
     * and sticky state, then the auth packet as the first packet sent, and finally per-session
     * cleanup of broadcast orders and preferences.
     */
    @Override
    public void onConnected(Client client) {
        Log.d(TAG, "Connected");
        // A new executor is needed each time because the previous connection's executor was shut
        // down in onDisconnected.
        executor = Executors.newSingleThreadExecutor();
        idleHandler.onConnected(client);
        eventBus.postSticky(new SocketEvents.ConnectionStateEvent(4));
        client.send(new AuthPacket(app));
        Order.deleteBroadcastOrders();
        app.getPreferences().reset();
    }

    /**
     * Tears the session down: stops dispatch, drops the sticky auth result, then notifies both
     * trackers and posts the sticky disconnected state.
     */
    @Override
    public void onDisconnected(Client client) {
        Log.d(TAG, "Disconnected");
        // Null when the connection drops before any onConnected; shutdown lets already-queued
        // handlers finish but rejects new tasks.
        if (executor != null)
            executor.shutdown();
        // Removing the sticky auth event keeps late subscribers from seeing the previous session's
        // auth result while disconnected.
        app.getEventBus().removeStickyEvent(SocketEvents.AuthEvent.class);
        idleHandler.onDisconnected(client);
        responseHandler.onDisconnected();
        eventBus.postSticky(new SocketEvents.ConnectionStateEvent(2));
    }

    /**
     * Reports the error on the bus, then asks the client to reconnect. This method does no
     * teardown itself; the executor and trackers are reset only in onDisconnected.
     */
    @Override
    public void onExceptionCaught(Client client, Throwable e) {
        eventBus.post(new SocketEvents.ExceptionEvent(e));
        client.reconn();
    }

}
