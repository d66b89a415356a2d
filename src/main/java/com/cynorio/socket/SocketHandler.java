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
import com.cynorio.socket.packet.ServerPacket;

import de.greenrobot.event.EventBus;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketHandler implements SocketClientListener {

    private static final String TAG = SocketHandler.class.getSimpleName();

    private App app;
    private final EventBus eventBus;
    private final IdleHandler idleHandler;
    private final ResponseHandler responseHandler;
    private final Map<Byte, AbstractPacketHandler> handlers = new HashMap<>();
    private ExecutorService executor;

    public SocketHandler(App app) {
        this.app = app;
        eventBus = app.getEventBus();
        idleHandler = new IdleHandler(app);
        responseHandler = new ResponseHandler(app);
        registerPacketHandlers(app);
    }

    private void registerPacketHandlers(App app) {
        handlers.put((byte) 2, new AuthHandler(app));
        handlers.put((byte) 11, new AcceptOrderHandler(app));
        handlers.put((byte) 34, new BanHandler(app));
        handlers.put((byte) 8, new BroadcastOrderHandler(app));
        handlers.put((byte) 17, new CancelOrderHandler(app));
        handlers.put((byte) 41, new CheckUpdateHandler(app));
        handlers.put((byte) 29, new CleanBroadcastOrdersHandler(app));
        handlers.put((byte) 4, new CloseSessionHandler(app));
        handlers.put((byte) 23, new DeleteDriverFromAllParkingsHandler(app));
        handlers.put((byte) 12, new DeleteOrderHandler(app));
        handlers.put((byte) 31, new DisconnectHandler(app));
        handlers.put((byte) 26, new DriverInDangerHandler(app));
        handlers.put((byte) 19, new DriverLocationHandler(app));
        handlers.put((byte) 40, new DriversStatesHandler(app));
        handlers.put((byte) 22, new LeaveAllParkingsHandler(app));
        handlers.put((byte) 20, new MessageHandler(app));
        handlers.put((byte) 3, new OpenSessionHandler(app));
        handlers.put((byte) 7, new OrderHandler(app));
        handlers.put((byte) 14, new OrderDetailsHandler(app));
        handlers.put((byte) 5, new ParkingsQueuesHandler(app));
        handlers.put((byte) 21, new QuestionHandler(app));
        handlers.put((byte) 46, new RatingHandler(app));
        handlers.put((byte) 25, new ReservedOrdersHandler(app));
        handlers.put((byte) 24, new SessionOpenedHandler(app));
        handlers.put((byte) 30, new CurrentOrderHandler(app));
        handlers.put((byte) 16, new SosHandler(app));
        handlers.put((byte) 28, new BreakHandler(app));
        handlers.put((byte) 1, new ConfigHandler(app));
        handlers.put((byte) 18, new TakeParkingHandler(app));
        handlers.put((byte) 13, new OrderStateHandler(app));
        handlers.put((byte) 6, new ParkingUpdateHandler(app));
        handlers.put((byte) 42, new TariffZoneHandler(app));
        handlers.put((byte) 47, new UpdateOrderHandler(app));
        handlers.put((byte) 48, new RestoreOrderHandler(app));
        handlers.put((byte) 50, new IllegitimateOrderHandler(app));
        handlers.put((byte) 51, new UpUpOrderHandler(app));
        handlers.put((byte) 52, new AcceptExternalOrderHandler(app));
        handlers.put((byte) 53, new UpUpOrderAcceptedHandler(app));
        handlers.put((byte) 55, new DeleteOrderHandler(app));
        handlers.put((byte) 54, new UpUpTariffHandler(app));
        handlers.put((byte) 56, new RbtOrderHandler(app));
        handlers.put((byte) 57, new AcceptExternalOrderHandler(app));
        handlers.put((byte) 58, new RbtOrderAcceptedHandler(app));
        handlers.put((byte) 60, new DeleteOrderHandler(app));
        handlers.put((byte) 59, new RbtTariffHandler(app));
        handlers.put((byte) 36, new ExchangeOrderHandler(app));
        handlers.put((byte) 38, new DeleteOrderHandler(app));
        handlers.put((byte) 37, new AcceptExchangeOrderHandler(app));
        handlers.put((byte) 39, new ExchangeTariffHandler(app));
        handlers.put((byte) 61, new TransferHandler(app));
        handlers.put((byte) 10, new PullTaximeterStateHandler(app));
        handlers.put((byte) 62, new BankCardPaymentStateHandler(app));
        handlers.put((byte) 63, new QrCodesHandler(app));
        handlers.put((byte) 64, new NotificationHandler(app));
        handlers.put((byte) 65, new MultiTaxiOrderHandler(app));
        handlers.put((byte) 66, new AcceptExternalOrderHandler(app));
        handlers.put((byte) 67, new MultiTaxiOrderAcceptedHandler(app));
        handlers.put((byte) 68, new DeleteOrderHandler(app));
        handlers.put((byte) 69, new MultiTaxiTariffHandler(app));
    }

    @Override
    public void onRead(final Client client, Packet rawPacket) {
        final ServerPacket packet = (ServerPacket) rawPacket;
        Log.d(TAG, "Read:" + packet.toString());
        responseHandler.onRead(packet);
        eventBus.post(new SocketEvents.PacketReadEvent(packet));
        final AbstractPacketHandler handler = handlers.get(((ServerPacket) rawPacket).getCode());
        if (handler != null) {
            Log.d(TAG, "Execute handler: " + handler.getClass().getSimpleName());
            executor.execute(new Runnable() {
                public void run() {
                    handler.handle(packet);
                }
            });
        } else if (packet.getCode() != (byte) 0x7F) {
            String message = "Packet handler not found. Packet Code:" + packet.getCode();
            Crashlytics.log(Log.WARN, TAG, message);
        }
    }

    @Override
    public void onRead(Client client, ByteBuffer buffer) {
        idleHandler.onRead(client);
    }

    @Override
    public void onWrite(Client client, Packet packet) {
        Log.d(TAG, "Write:" + packet.toString());
        idleHandler.onWrite(client);
        responseHandler.onWrite((ClientPacket) packet);
    }

    @Override
    public void onConnecting(Client client) {
        Log.d(TAG, "Connecting");
        eventBus.postSticky(new SocketEvents.ConnectionStateEvent(3));
    }

    @Override
    public void onConnected(Client client) {
        Log.d(TAG, "Connected");
        executor = Executors.newSingleThreadExecutor();
        idleHandler.onConnected(client);
        eventBus.postSticky(new SocketEvents.ConnectionStateEvent(4));
        client.send(new AuthPacket(app));
        Order.deleteBroadcastOrders();
        app.getPreferences().reset();
    }

    @Override
    public void onDisconnected(Client client) {
        Log.d(TAG, "Disconnected");
        if (executor != null)
            executor.shutdown();
        app.getEventBus().removeStickyEvent(SocketEvents.AuthEvent.class);
        idleHandler.onDisconnected(client);
        responseHandler.onDisconnected();
        eventBus.postSticky(new SocketEvents.ConnectionStateEvent(2));
    }

    @Override
    public void onExceptionCaught(Client client, Throwable e) {
        eventBus.post(new SocketEvents.ExceptionEvent(e));
        client.reconn();
    }

}
