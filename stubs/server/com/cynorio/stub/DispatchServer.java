// Stand-in for the dispatch server: the TCP server that the app's socket Client talks to.
// Client packets: short length (= body + 1), byte code, msgpack body (ClientPacket.toByteArray);
// server packets: short length (= body + 3), byte code, msgpack body (ServerPacket.toByteArray);
// code 127 is the ack. Bodies are the app's own socket/data classes. Every answer is computed
// from the request and the server's state (drivers, sessions, parking queues, orders).
package com.cynorio.stub;

import com.cynorio.socket.data.AcceptExchangeOrderData;
import com.cynorio.socket.data.AcceptOrderData;
import com.cynorio.socket.data.AcceptOrderWithDeliveryTimeData;
import com.cynorio.socket.data.AuthData;
import com.cynorio.socket.data.BanData;
import com.cynorio.socket.data.CancelOrderData;
import com.cynorio.socket.data.CommonOrderData;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.socket.data.DriverInDangerData;
import com.cynorio.socket.data.ExchangeOrderData;
import com.cynorio.socket.data.ExchangerTariffData;
import com.cynorio.socket.data.IllegitimateOrderData;
import com.cynorio.socket.data.MultiTaxiOrderData;
import com.cynorio.socket.data.MultiTaxiTariffData;
import com.cynorio.socket.data.OpenSessionData;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.socket.data.OrderDoneData;
import com.cynorio.socket.data.OrderStateData;
import com.cynorio.socket.data.OrderTypeData;
import com.cynorio.socket.data.ParkingQueueData;
import com.cynorio.socket.data.ParkingUpdateData;
import com.cynorio.socket.data.PaymentData;
import com.cynorio.socket.data.RbtOrderData;
import com.cynorio.socket.data.RbtTariffData;
import com.cynorio.socket.data.ReservedOrderData;
import com.cynorio.socket.data.TaximeterData;
import com.cynorio.socket.data.TransferData;
import com.cynorio.socket.data.UpUpOrderData;
import com.cynorio.socket.data.UpUpTariffData;
import com.cynorio.socket.handler.DriversStatesHandler;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.socket.packet.AnswerPacket;
import com.cynorio.socket.packet.AuthPacket;
import com.cynorio.socket.packet.CancelOrderPacket;
import com.cynorio.socket.packet.CloseSessionPacket;
import com.cynorio.socket.packet.DriverLocationPacket;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.socket.packet.ServerPacket;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.msgpack.MessagePack;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer implements Closeable {

    public static final String PORT_PROPERTY = "dispatch.port";
    public static final String DATA_PROPERTY = "dispatch.data";
    public static final int DEFAULT_PORT = 7700;

    static {
        // msgpack's javassist templates cannot define classes on JDK 9+ without
        // --add-opens java.base/java.lang; its reflection templates read and write the same bytes.
        if (System.getProperty("msgpack.dynamic-codegen.enabled") == null) {
            System.setProperty("msgpack.dynamic-codegen.enabled", "false");
        }
    }

    /** Order sources, as Order.Source numbers them. */
    public static final int SOURCE_OWN = 1;
    public static final int SOURCE_RBT = 2;
    public static final int SOURCE_UPUP = 3;
    public static final int SOURCE_EXCHANGE = 9;
    public static final int SOURCE_MULTI_TAXI = 10;

    /** Order states on the server: 0 free, 1 accepted, 2 performing, 3 arrived, 4 on route, 5 done, -1 cancelled. */
    public static final int STATE_FREE = 0;
    public static final int STATE_ACCEPTED = 1;
    public static final int STATE_PERFORMING = 2;
    public static final int STATE_ARRIVED = 3;
    public static final int STATE_ON_ROUTE = 4;
    public static final int STATE_DONE = 5;
    public static final int STATE_CANCELLED = -1;

    /** What a driver is, as the server keeps it across connections. */
    public static class Driver {
        public final int driverId;
        public final DispatchServerData.Account account;
        public boolean sessionOpen;
        public String sessionDate;
        public boolean onBreak;
        public boolean inDanger;
        public Date bannedUntil;
        public boolean hasLocation;
        public double lat;
        public double lng;
        public float speed;
        public int zoneId;
        public int devId;
        public int appVersion;
        public final List<String> messages = new ArrayList<>();
        public final Map<Integer, Integer> answers = new LinkedHashMap<>();
        Connection connection;

        Driver(DispatchServerData.Account account) {
            this.account = account;
            this.driverId = account.driverId;
        }

        public boolean isConnected() {
            return connection != null && !connection.closed;
        }

        public boolean isBanned() {
            return bannedUntil != null && bannedUntil.after(new Date());
        }
    }

    /** An order as the server keeps it. {@code src} is the JSON the dispatcher gave, completed. */
    public static class Order {
        public int orderId;
        public final int source;
        public final JsonObject src;
        public int state = STATE_FREE;
        public int driverId;
        public int offeredTo;
        public boolean broadcast;
        public final Set<Integer> rejectedBy = new HashSet<>();
        public TaximeterData taximeter;
        public OrderDoneData done;
        public String cancelReason;

        Order(int orderId, int source, JsonObject src) {
            this.orderId = orderId;
            this.source = source;
            this.src = src;
        }

        public boolean isActive() {
            return state >= STATE_PERFORMING && state < STATE_DONE;
        }
    }

    /** A packet that a client sent, kept for tests. */
    public static class Received {
        public final int driverId;
        public final int code;
        public final byte[] body;
        public final Value value;

        Received(int driverId, int code, byte[] body, Value value) {
            this.driverId = driverId;
            this.code = code;
            this.body = body;
            this.value = value;
        }

        public <T> T body(Class<T> type) throws IOException {
            return new MessagePack().read(body, type);
        }

        @Override
        public String toString() {
            return "[" + code + "] from " + driverId + " " + (value == null ? "" : value.toString());
        }
    }

    final DispatchServerData data;
    final MessagePack msgpack = new MessagePack();
    private final int requestedPort;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running;
    final List<Connection> connections = new CopyOnWriteArrayList<>();
    final Map<Integer, Driver> drivers = new TreeMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<Integer, List<Integer>> queues = new LinkedHashMap<>();
    private final LinkedList<Received> received = new LinkedList<>();
    private int nextOrderId;
    private final Timer timer = new Timer("dispatch-timer", true);
    private String lastStates = "";
    volatile PrintStream log = System.out;

    public DispatchServer(int port, DispatchServerData data) {
        this.requestedPort = port;
        this.data = data;
        this.nextOrderId = data.firstOrderId();
        for (DispatchServerData.Account a : data.accounts.values()) {
            Driver d = new Driver(a);
            d.bannedUntil = data.parseDate(a.bannedUntil);
            drivers.put(d.driverId, d);
        }
        for (int parkingId : data.parkingIds()) {
            queues.put(parkingId, new ArrayList<Integer>());
        }
        for (Map.Entry<String, JsonElement> e : data.queues().entrySet()) {
            List<Integer> q = queues.get(Integer.parseInt(e.getKey()));
            if (q != null) {
                for (JsonElement id : e.getValue().getAsJsonArray()) {
                    q.add(id.getAsInt());
                }
            }
        }
    }

    /** Port 0 picks a free port (see {@link #getPort()}); the data file as {@link DispatchServerData#load}. */
    public DispatchServer(int port, String dataPath) throws IOException {
        this(port, DispatchServerData.load(dataPath));
    }

    public DispatchServer(int port) throws IOException {
        this(port, (String) null);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        String dataPath = args.length > 1 ? args[1] : null;
        DispatchServer server = new DispatchServer(port, dataPath);
        server.start();
        server.log("dispatch stand-in listening on port " + server.getPort() + "; type 'help' for commands");
        server.runConsole(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        server.close();
    }

    public DispatchServer start() throws IOException {
        // Binds to the loopback address only, so just clients on the same machine can connect,
        // unlike a dispatch server that drivers' devices reach over the network.
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        running = true;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "dispatch-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : requestedPort;
    }

    @Override
    public void close() {
        running = false;
        timer.cancel();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
            // closing
        }
        for (Connection c : connections) {
            c.close();
        }
    }

    public void setLog(PrintStream log) {
        this.log = log;
    }

    /** Runs operator commands, one a line, until the end of the input or "quit". */
    public void runConsole(Reader reader) throws IOException {
        new DispatchServerConsole(this).run(reader);
    }

    /** Runs one console command line and returns what it printed. */
    public String command(String line) {
        return new DispatchServerConsole(this).execute(line);
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                final Connection c = new Connection(socket);
                connections.add(c);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.readLoop();
                    }
                }, "dispatch-client-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    void log(String s) {
        PrintStream out = log;
        if (out != null) {
            out.println(s);
            out.flush();
        }
    }

    // ---------------------------------------------------------------- connections

    final class Connection {
        final Socket socket;
        final OutputStream out;
        volatile boolean closed;
        Driver driver;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (!closed) {
                    int length = in.readShort() & 0xFFFF;   // body + code
                    if (length < 1) {
                        throw new IOException("bad packet length " + length);
                    }
                    int code = in.readByte();
                    byte[] body = new byte[length - 1];
                    in.readFully(body);
                    onPacket(this, code, body);
                }
            } catch (EOFException | SocketException e) {
                // the client went away
            } catch (Exception e) {
                log("connection error: " + e);
            } finally {
                close();
                onClosed(this);
            }
        }

        void send(int code, byte[] body) {
            if (closed) {
                return;
            }
            try {
                byte[] bytes = new ServerPacket((byte) code, body).toByteArray();
                synchronized (out) {
                    out.write(bytes);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (!closed) {
                closed = true;
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closing
                }
            }
        }

        String who() {
            return driver != null ? String.valueOf(driver.driverId) : "?" + socket.getPort();
        }
    }

    private void onClosed(Connection c) {
        connections.remove(c);
        synchronized (this) {
            if (c.driver != null && c.driver.connection == c) {
                c.driver.connection = null;
                log("driver " + c.driver.driverId + " disconnected");
                statesChanged();
            }
        }
    }

    // ---------------------------------------------------------------- sending

    byte[] encode(Object data) {
        if (data == null) {
            return new byte[0];
        }
        try {
            return msgpack.write(data);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot encode " + data.getClass().getName(), e);
        }
    }

    void send(Connection c, int code, Object data) {
        if (c == null) {
            return;
        }
        byte[] body = encode(data);
        log("-> " + c.who() + " [" + code + "] " + describe(data));
        c.send(code, body);
    }

    void send(Driver d, int code, Object data) {
        if (d != null && d.isConnected()) {
            send(d.connection, code, data);
        }
    }

    /** Sends to every authenticated driver; returns how many got it. */
    public synchronized int push(int code, Object data) {
        int n = 0;
        for (Driver d : drivers.values()) {
            if (d.isConnected()) {
                send(d, code, data);
                n++;
            }
        }
        return n;
    }

    /** Sends to one driver; false if that driver is not connected. */
    public synchronized boolean push(int driverId, int code, Object data) {
        Driver d = drivers.get(driverId);
        if (d == null || !d.isConnected()) {
            return false;
        }
        send(d, code, data);
        return true;
    }

    private static String describe(Object data) {
        if (data == null) {
            return "";
        }
        try {
            String s = DispatchServerData.GSON.toJson(data);
            return s.length() > 300 ? s.substring(0, 300) + "..." : s;
        } catch (RuntimeException e) {
            return data.toString();
        }
    }

    // ---------------------------------------------------------------- state for tests

    public synchronized Driver getDriver(int driverId) {
        return drivers.get(driverId);
    }

    public synchronized Order getOrder(int orderId) {
        return orders.get(orderId);
    }

    public synchronized List<Integer> getQueue(int parkingId) {
        List<Integer> q = queues.get(parkingId);
        return q == null ? Collections.<Integer>emptyList() : new ArrayList<>(q);
    }

    public synchronized boolean isAuthenticated(int driverId) {
        Driver d = drivers.get(driverId);
        return d != null && d.isConnected();
    }

    public synchronized boolean awaitAuthenticated(int driverId, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!isAuthenticated(driverId)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    public int getConfigVersion() {
        return data.configVersion();
    }

    public DispatchServerData getData() {
        return data;
    }

    /** Takes the first packet of that code that a client sent and nobody took yet, waiting for it. */
    public synchronized Received awaitReceived(int code, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Iterator<Received> it = received.iterator(); it.hasNext(); ) {
                Received r = it.next();
                if (r.code == code) {
                    it.remove();
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public synchronized List<Received> getReceived() {
        return new ArrayList<>(received);
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    // ---------------------------------------------------------------- client packets

    private void onPacket(Connection c, int code, byte[] body) {
        Value value = null;
        try {
            value = body.length == 0 ? null : msgpack.read(body);
        } catch (IOException e) {
            log("<- " + c.who() + " [" + code + "] undecodable body: " + e);
        }
        synchronized (this) {
            log("<- " + c.who() + " [" + code + "] " + (value == null ? "" : value.toString()));
            received.add(new Received(c.driver != null ? c.driver.driverId : 0, code, body, value));
            while (received.size() > 10000) {
                received.removeFirst();
            }
            try {
                if (code == PacketCode.AUTH_PACKET_CODE) {
                    auth(c, value);
                } else if (code == PacketCode.ACK_PACKET_CODE) {
                    send(c, PacketCode.ACK_PACKET_CODE, null);
                } else if (code == PacketCode.DISCONNECT_PACKET_CODE) {
                    c.close();
                } else if (c.driver == null || c.driver.connection != c) {
                    log("   not authenticated: ignored");
                } else {
                    handle(c, c.driver, code, body, value);
                }
            } catch (Exception e) {
                log("   failed to handle [" + code + "]: " + e);
                if (log != null) {
                    e.printStackTrace(log);
                }
            }
            statesChanged();
            notifyAll();
        }
    }

    private void handle(Connection c, Driver d, int code, byte[] body, Value value) throws IOException {
        switch (code) {
            case PacketCode.OPEN_SESSION_PACKET_CODE:
                openSession(d);
                break;
            case PacketCode.CLOSE_SESSION_PACKET_CODE:
                closeSession(d);
                break;
            case PacketCode.PUSH_TAXIMETER_STATE: {
                TaximeterData t = msgpack.read(body, TaximeterData.class);
                Order o = orders.get(t.orderId);
                if (o != null && o.driverId == d.driverId) {
                    o.taximeter = t;
                }
                ack(d);
                break;
            }
            case PacketCode.PULL_TAXIMETER_STATE:
                pullTaximeter(d, value.asIntegerValue().getInt());
                break;
            case PacketCode.ACCEPT_ORDER_PACKET_CODE:
            case PacketCode.EXCHANGE_ORDER_ACCEPT:
            case PacketCode.ACCEPT_UPUP_ORDER:
            case PacketCode.ACCEPT_RBT_ORDER:
            case PacketCode.ACCEPT_MULTI_TAXI_ORDER:
                accept(d, code, msgpack.read(body, AcceptOrderWithDeliveryTimeData.class));
                break;
            case PacketCode.ORDER_STATE_PACKET_CODE: {
                OrderStateData s = msgpack.read(body, OrderStateData.class);
                changeState(d, s.orderId, s.state);
                break;
            }
            case PacketCode.ORDER_DETAILS_PACKET_CODE: {
                Order o = orders.get(value.asIntegerValue().getInt());
                if (o != null && visibleTo(o, d)) {
                    send(d, PacketCode.ORDER_DETAILS_PACKET_CODE, details(o));
                }
                break;
            }
            case PacketCode.SOS_PACKET_CODE:
                sos(d, value.asIntegerValue().getInt() != 0);
                break;
            case PacketCode.CANCEL_ORDER_PACKET_CODE:
                cancelByDriver(d, msgpack.read(body, CancelOrderData.class));
                break;
            case PacketCode.TAKE_PARKING_PACKET_CODE:
                takeParking(d, value.asIntegerValue().getInt());
                break;
            case DriverLocationPacket.CODE:
                location(d, value.asArrayValue());
                break;
            case PacketCode.MESSAGE_PACKET_CODE: {
                ArrayValue a = value.asArrayValue();
                String text = a.size() > 1 && !a.get(1).isNilValue() ? a.get(1).asRawValue().getString() : "";
                d.messages.add(text);
                log("   message from driver " + d.driverId + ": " + text);
                ack(d);
                break;
            }
            case PacketCode.ANSWER_PACKET_CODE: {
                AnswerPacket.AnswerData a = msgpack.read(body, AnswerPacket.AnswerData.class);
                d.answers.put(a.questionId, a.answerId);
                log("   driver " + d.driverId + " answered question " + a.questionId + " with " + a.answerId);
                ack(d);
                break;
            }
            case PacketCode.LEAVE_ALL_PARKINGS_PACKET_CODE:
                if (!d.sessionOpen) {
                    send(d, code, (byte) 2);
                } else {
                    send(d, code, (byte) 1);
                    leaveAllParkings(d, false);
                }
                break;
            case PacketCode.GET_DRIVER_LOCATION_PACKET_CODE:
                driverLocation(d, value.asIntegerValue().getInt());
                break;
            case PacketCode.BREAK_PACKET_CODE:
                takeBreak(d, value.asBooleanValue().getBoolean());
                break;
            case PacketCode.ORDER_DONE_PACKET_CODE:
                done(d, msgpack.read(body, OrderDoneData.class));
                break;
            case PacketCode.CALL_CLIENT_PACKET_CODE: {
                Order o = orders.get(value.asIntegerValue().getInt());
                log("   driver " + d.driverId + " asks to call the client of order "
                        + (o == null ? "?" : o.orderId + " " + DispatchServerData.str(o.src, "phoneNumber", "")));
                ack(d);
                break;
            }
            case PacketCode.EXCHANGE_TARIFF:
            case PacketCode.UPUP_TARIFF:
            case PacketCode.RBT_TARIFF:
            case PacketCode.MULTI_TAXI_TARIFF:
                externalTariff(d, code, value.asIntegerValue().getInt());
                break;
            case PacketCode.TRANSFER:
                transfer(d, value.asIntegerValue().getInt());
                break;
            case PacketCode.ILLEGITIMATE_ORDER_PACKET_CODE:
                illegitimate(d);
                break;
            default:
                log("   no handling for code " + code + "; acked");
                ack(d);
        }
    }

    private void ack(Driver d) {
        send(d, PacketCode.ACK_PACKET_CODE, null);
    }

    // ---- auth

    private void auth(Connection c, Value value) {
        ArrayValue a = value != null && value.isArrayValue() ? value.asArrayValue() : null;
        String login = a != null ? string(a, 0) : null;
        String password = a != null ? string(a, 1) : null;
        int confVersion = a != null ? integer(a, 2, -1) : -1;
        int devId = a != null ? integer(a, 3, 0) : 0;
        int appVersion = a != null ? integer(a, 4, 0) : 0;
        DispatchServerData.Account account = data.account(login);
        AuthData result = new AuthData();
        Driver d = account == null ? null : drivers.get(account.driverId);
        if (d == null || password == null || !password.equals(account.password)) {
            result.resultCode = AuthPacket.RESULT_CODE_FAILED;
        } else if (d.isConnected() && d.connection != c && d.devId != devId) {
            result.resultCode = AuthPacket.RESULT_CODE_ALREADY_AUTHENTICATED;
            result.driverId = d.driverId;
        } else {
            if (d.isConnected() && d.connection != c) {
                d.connection.close();   // the same device came back on a new connection
            }
            result.resultCode = AuthPacket.RESULT_CODE_OK;
            result.driverId = d.driverId;
            d.connection = c;
            d.devId = devId;
            d.appVersion = appVersion;
            c.driver = d;
        }
        send(c, PacketCode.AUTH_PACKET_CODE, result);
        if (result.resultCode == AuthPacket.RESULT_CODE_OK) {
            log("driver " + d.driverId + " authenticated (config version " + confVersion + ")");
            afterAuth(d, confVersion);
        }
    }

    private void afterAuth(Driver d, int confVersion) {
        if (confVersion != data.configVersion()) {
            send(d, PacketCode.CONFIG_PACKET_CODE, data.config());
        }
        if (d.isBanned()) {
            send(d, PacketCode.BAN_PACKET_CODE, ban(true, d.bannedUntil));
        }
        if (d.sessionOpen) {
            SessionOpenedHandler.Data opened = new SessionOpenedHandler.Data();
            opened.date = d.sessionDate;
            opened.autoType = d.account.autoType;
            send(d, PacketCode.SESSION_OPENED_PACKET_CODE, opened);
        }
        send(d, PacketCode.PARKINGS_QUEUES_PACKET_CODE, parkingQueues());
        String before = lastStates;
        statesChanged();
        if (lastStates.equals(before)) {
            send(d, PacketCode.DRIVER_STATE_PACKET_CODE, driverStates());
        }
        List<ReservedOrderData> reserved = reservedOrders(d);
        if (!reserved.isEmpty()) {
            send(d, PacketCode.RESERVED_ORDERS_PACKET_CODE, reserved);
        }
        Order current = currentOrder(d);
        if (current != null) {
            send(d, PacketCode.CURRENT_ORDER_PACKET_CODE, currentOrderData(current, d));
        }
        if (d.onBreak) {
            send(d, PacketCode.BREAK_PACKET_CODE, Boolean.TRUE);
        }
        if (d.inDanger) {
            send(d, PacketCode.SOS_PACKET_CODE, (byte) 1);
        }
        for (Driver other : drivers.values()) {
            if (other != d && other.inDanger) {
                send(d, PacketCode.DRIVER_IN_DANGER_PACKET_CODE, danger(other.driverId, true));
            }
        }
        if (d.sessionOpen) {
            sendFreeOrders(d);
        }
    }

    // ---- session, break, SOS

    private void openSession(Driver d) {
        OpenSessionData r = new OpenSessionData();
        r.autoType = d.account.autoType;
        if (d.isBanned()) {
            r.result = 2;
            r.error = "Banned until " + data.formatDate(d.bannedUntil);
        } else {
            if (!d.sessionOpen) {
                d.sessionOpen = true;
                d.sessionDate = data.formatDate(new Date());
            }
            r.result = 1;
            r.error = "";
        }
        send(d, PacketCode.OPEN_SESSION_PACKET_CODE, r);
        if (d.sessionOpen) {
            sendFreeOrders(d);
        }
    }

    private void closeSession(Driver d) {
        if (currentOrder(d) != null) {
            send(d, PacketCode.CLOSE_SESSION_PACKET_CODE, (byte) CloseSessionPacket.RESULT_NOT_ALLOWED);
            return;
        }
        leaveAllParkings(d, true);
        d.sessionOpen = false;
        d.sessionDate = null;
        d.onBreak = false;
        for (Order o : orders.values()) {
            if (o.state == STATE_FREE && o.offeredTo == d.driverId) {
                o.offeredTo = 0;
            }
        }
        send(d, PacketCode.CLOSE_SESSION_PACKET_CODE, (byte) CloseSessionPacket.RESULT_OK);
    }

    private void takeBreak(Driver d, boolean wanted) {
        if (!wanted) {
            d.onBreak = false;
        } else if (d.sessionOpen && !d.isBanned() && currentOrder(d) == null && data.config().allowTakeBreak) {
            d.onBreak = true;
        }
        send(d, PacketCode.BREAK_PACKET_CODE, d.onBreak);
    }

    private void sos(Driver d, boolean inDanger) {
        d.inDanger = inDanger;
        send(d, PacketCode.SOS_PACKET_CODE, (byte) (inDanger ? 1 : 0));
        DriverInDangerData info = danger(d.driverId, inDanger);
        for (Driver other : drivers.values()) {
            if (other != d) {
                send(other, PacketCode.DRIVER_IN_DANGER_PACKET_CODE, info);
            }
        }
    }

    DriverInDangerData danger(int driverId, boolean inDanger) {
        DriverInDangerData info = new DriverInDangerData();
        info.status = inDanger ? 1 : 0;
        info.driverId = driverId;
        Driver d = drivers.get(driverId);
        DispatchServerData.OtherDriver o = data.otherDrivers.get(driverId);
        info.driverName = d != null ? d.account.name : o != null ? o.name : String.valueOf(driverId);
        info.driverCar = d != null ? d.account.car : o != null ? o.car : "";
        return info;
    }

    BanData ban(boolean banned, Date until) {
        JsonObject json = new JsonObject();
        json.addProperty("banned", banned);
        json.addProperty("date", until != null ? data.formatDate(until) : data.formatDate(new Date()));
        return DispatchServerData.GSON.fromJson(json, BanData.class);
    }

    // ---- location

    private void location(Driver d, ArrayValue a) {
        d.lat = number(a, 0);
        d.lng = number(a, 1);
        d.speed = (float) number(a, 4);
        d.hasLocation = true;
        Order current = currentOrder(d);
        if (current != null && current.state == STATE_ON_ROUTE) {
            int zone = data.zoneAt(d.lat, d.lng);
            if (zone != 0 && zone != d.zoneId) {
                d.zoneId = zone;
                send(d, PacketCode.TARIFF_ZONE_PACKET_CODE, zone);
            }
        }
    }

    /** A driver follows another one: ask that one for a fresh location (DriverLocationPacket's code, no body); the requester gets an ack. */
    private void driverLocation(Driver d, int driverId) {
        Driver other = drivers.get(driverId);
        if (other != null && other != d) {
            send(other, DriverLocationPacket.CODE, null);
        }
        ack(d);
    }

    // ---- drivers' states (40): 1 ready for orders, 0 not

    List<DriversStatesHandler.Data> driverStates() {
        List<DriversStatesHandler.Data> list = new ArrayList<>();
        for (Driver d : drivers.values()) {
            DriversStatesHandler.Data s = new DriversStatesHandler.Data();
            s.callSign = d.driverId;
            s.state = isFree(d) ? 1 : 0;
            list.add(s);
        }
        for (DispatchServerData.OtherDriver o : data.otherDrivers.values()) {
            DriversStatesHandler.Data s = new DriversStatesHandler.Data();
            s.callSign = o.driverId;
            s.state = o.state;
            list.add(s);
        }
        return list;
    }

    /** Sends the drivers' states to every connected driver when they changed since the last time. */
    synchronized void statesChanged() {
        List<DriversStatesHandler.Data> states = driverStates();
        String key = DispatchServerData.GSON.toJson(states);
        if (!key.equals(lastStates)) {
            lastStates = key;
            for (Driver d : drivers.values()) {
                send(d, PacketCode.DRIVER_STATE_PACKET_CODE, states);
            }
        }
    }

    // ---- parkings

    List<ParkingQueueData> parkingQueues() {
        List<ParkingQueueData> list = new ArrayList<>();
        for (Map.Entry<Integer, List<Integer>> e : queues.entrySet()) {
            ParkingQueueData q = new ParkingQueueData();
            q.parkingId = e.getKey();
            q.queue = new ArrayList<>(e.getValue());
            list.add(q);
        }
        return list;
    }

    private void takeParking(Driver d, int parkingId) {
        if (parkingId < 0 && d.sessionOpen && queues.containsKey(-parkingId)) {
            // a negative id: the driver leaves that parking (ParkingDialogFragment)
            send(d, PacketCode.TAKE_PARKING_PACKET_CODE, (byte) 1);
            dequeue(-parkingId, d.driverId, true);
            return;
        }
        List<Integer> q = queues.get(parkingId);
        byte result;
        if (q == null || !d.sessionOpen) {
            result = 2;
        } else if (q.contains(d.driverId)) {
            result = 1;
        } else if (d.isBanned() || d.onBreak || currentOrder(d) != null || parkingsOf(d.driverId) >= maxParks()) {
            result = 3;
        } else {
            result = 1;
        }
        send(d, PacketCode.TAKE_PARKING_PACKET_CODE, result);
        if (result == 1 && !q.contains(d.driverId)) {
            enqueue(parkingId, d.driverId, -1);
        }
    }

    private int maxParks() {
        int max = data.config().maxAllowedParks;
        return max > 0 ? max : Integer.MAX_VALUE;
    }

    private int parkingsOf(int driverId) {
        int n = 0;
        for (List<Integer> q : queues.values()) {
            if (q.contains(driverId)) {
                n++;
            }
        }
        return n;
    }

    /** Puts a driver in a queue (at the end if position < 0) and tells every driver on duty. */
    void enqueue(int parkingId, int driverId, int position) {
        List<Integer> q = queues.get(parkingId);
        if (q == null) {
            return;
        }
        // the app's update adds a driver or (negative id) removes one: a move is both
        dequeue(parkingId, driverId, true);
        int at = position < 0 || position > q.size() ? q.size() : position;
        q.add(at, driverId);
        ParkingUpdateData u = new ParkingUpdateData();
        u.parkingId = parkingId;
        u.driverId = driverId;
        u.position = at;
        for (Driver other : drivers.values()) {
            send(other, PacketCode.PARKING_UPDATE_PACKET_CODE, u);
        }
    }

    /** Takes a driver out of a queue and tells the drivers (the driver too, unless it asked itself). */
    void dequeue(int parkingId, int driverId, boolean tellDriver) {
        List<Integer> q = queues.get(parkingId);
        if (q == null || !q.remove(Integer.valueOf(driverId))) {
            return;
        }
        ParkingUpdateData u = new ParkingUpdateData();
        u.parkingId = parkingId;
        u.driverId = -driverId;
        for (Driver other : drivers.values()) {
            if (tellDriver || other.driverId != driverId) {
                send(other, PacketCode.PARKING_UPDATE_PACKET_CODE, u);
            }
        }
    }

    void leaveAllParkings(Driver d, boolean tellDriver) {
        for (Integer parkingId : new ArrayList<>(queues.keySet())) {
            dequeue(parkingId, d.driverId, tellDriver);
        }
    }

    // ---- orders

    synchronized int nextOrderId() {
        while (orders.containsKey(nextOrderId)) {
            nextOrderId++;
        }
        return nextOrderId++;
    }

    /** Makes or updates an order from the dispatcher's JSON, filling in what it left out. */
    synchronized Order order(JsonObject json, int source) {
        int id = DispatchServerData.intOf(json, "orderId", 0);
        Order existing = id != 0 ? orders.get(id) : null;
        if (existing != null) {
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                existing.src.add(e.getKey(), e.getValue());
            }
            return existing;
        }
        JsonObject src = json.deepCopy();
        if (id == 0) {
            id = nextOrderId();
            src.addProperty("orderId", id);
        }
        if (!src.has("date")) {
            src.addProperty("date", data.formatDate(new Date()));
        }
        double[] loc = data.defaultLocation();
        if (!src.has("lat")) {
            src.addProperty("lat", loc[0]);
            src.addProperty("lng", loc[1]);
        }
        if (!src.has("address")) {
            src.addProperty("address", "Order " + id);
        }
        if (!src.has("orderType")) {
            List<OrderTypeData> types = data.config().orderTypes;
            src.addProperty("orderType", types != null && !types.isEmpty() ? types.get(0).id : 0);
        }
        if (!src.has("paymentTypes")) {
            OrderTypeData t = data.orderType(src.get("orderType").getAsInt());
            src.add("paymentTypes", DispatchServerData.GSON.toJsonTree(
                    t != null && t.paymentTypes != null ? t.paymentTypes : new ArrayList<Integer>()));
        }
        for (String list : new String[] {"driverExtras", "carExtras", "destinations"}) {
            if (!src.has(list)) {
                src.add(list, new JsonArray());
            }
        }
        if (!src.has("destinationAddress")) {
            src.addProperty("destinationAddress", "");
        }
        if (!src.has("note")) {
            src.addProperty("note", "");
        }
        if (source != SOURCE_OWN && !src.has("sellerName")) {
            src.addProperty("sellerName", sourceName(source));
        }
        Order o = new Order(id, source, src);
        orders.put(id, o);
        return o;
    }

    static String sourceName(int source) {
        switch (source) {
            case SOURCE_UPUP: return "UpUp";
            case SOURCE_RBT: return "RBT";
            case SOURCE_MULTI_TAXI: return "MultiTaxi";
            case SOURCE_EXCHANGE: return "Exchange";
            default: return "Own";
        }
    }

    static Class<?> orderClass(int source) {
        switch (source) {
            case SOURCE_UPUP: return UpUpOrderData.class;
            case SOURCE_RBT: return RbtOrderData.class;
            case SOURCE_MULTI_TAXI: return MultiTaxiOrderData.class;
            case SOURCE_EXCHANGE: return ExchangeOrderData.class;
            default: return CommonOrderData.class;
        }
    }

    static int broadcastCode(int source) {
        switch (source) {
            case SOURCE_UPUP: return PacketCode.UPUP_ORDERS;
            case SOURCE_RBT: return PacketCode.RBT_ORDERS;
            case SOURCE_MULTI_TAXI: return PacketCode.MULTI_TAXI_ORDERS;
            case SOURCE_EXCHANGE: return PacketCode.EXCHANGE_ORDERS;
            default: return PacketCode.BROADCAST_PACKET_CODE;
        }
    }

    static int deleteCode(int source) {
        switch (source) {
            case SOURCE_UPUP: return PacketCode.UPUP_ORDER_DELETE;
            case SOURCE_RBT: return PacketCode.RBT_ORDER_DELETE;
            case SOURCE_MULTI_TAXI: return PacketCode.MULTI_TAXI_ORDER_DELETE;
            case SOURCE_EXCHANGE: return PacketCode.EXCHANGE_ORDER_DELETE;
            default: return PacketCode.DELETE_ORDER_PACKET_CODE;
        }
    }

    static int sourceOfAcceptCode(int code) {
        switch (code) {
            case PacketCode.ACCEPT_UPUP_ORDER: return SOURCE_UPUP;
            case PacketCode.ACCEPT_RBT_ORDER: return SOURCE_RBT;
            case PacketCode.ACCEPT_MULTI_TAXI_ORDER: return SOURCE_MULTI_TAXI;
            case PacketCode.EXCHANGE_ORDER_ACCEPT: return SOURCE_EXCHANGE;
            default: return SOURCE_OWN;
        }
    }

    /** The order as the packet of its source carries it (CommonOrderData, UpUpOrderData, ...). */
    Object orderData(Order o) {
        JsonObject json = o.src.deepCopy();
        json.addProperty("orderId", o.orderId);
        return DispatchServerData.GSON.fromJson(json, orderClass(o.source));
    }

    ReservedOrderData reservedData(Order o) {
        ReservedOrderData r = DispatchServerData.GSON.fromJson(o.src, ReservedOrderData.class);
        r.orderId = o.orderId;
        if (!o.src.has("autoTypeId") && o.src.has("carType")) {
            r.autoTypeId = o.src.get("carType").getAsInt();
        }
        return r;
    }

    OrderDetailsData details(Order o) {
        JsonObject s = o.src;
        JsonObject d = new JsonObject();
        d.addProperty("orderId", o.orderId);
        d.addProperty("client", DispatchServerData.str(s, "client", "Client"));
        d.addProperty("addressFrom", DispatchServerData.str(s, "address", ""));
        d.addProperty("parkingFrom", DispatchServerData.intOf(s, "parkingId", -1));   // the app reads it as an int
        d.addProperty("latFrom", DispatchServerData.dblOf(s, "lat", 0));
        d.addProperty("lngFrom", DispatchServerData.dblOf(s, "lng", 0));
        JsonArray destinations = new JsonArray();
        if (s.has("destinationAddresses")) {
            destinations = s.getAsJsonArray("destinationAddresses");
        } else {
            for (JsonElement e : s.getAsJsonArray("destinations")) {
                JsonObject a = new JsonObject();
                a.addProperty("address", e.getAsString());
                a.addProperty("parking", -1);
                destinations.add(a);
            }
            String to = DispatchServerData.str(s, "destinationAddress", "");
            if (!to.isEmpty()) {
                JsonObject a = new JsonObject();
                a.addProperty("address", to);
                a.addProperty("lat", DispatchServerData.dblOf(s, "destLat", 0));
                a.addProperty("lng", DispatchServerData.dblOf(s, "destLng", 0));
                a.addProperty("parking", DispatchServerData.intOf(s, "destinationParkingId", -1));
                destinations.add(a);
            }
        }
        d.add("destinationAddresses", destinations);
        d.addProperty("price", DispatchServerData.dblOf(s, "price", 0));
        d.addProperty("note", DispatchServerData.str(s, "note", ""));
        d.addProperty("date", DispatchServerData.str(s, "date", data.formatDate(new Date())));
        d.addProperty("source", o.source);
        boolean ownTariff = s.has("tariff") && s.get("tariff").isJsonPrimitive();
        d.addProperty("tariff", ownTariff ? s.get("tariff").getAsInt() : -1);
        d.add("driverExtras", s.get("driverExtras"));
        d.add("carExtras", s.get("carExtras"));
        d.addProperty("discountSum", DispatchServerData.dblOf(s, "discountAmount", 0));
        d.addProperty("discountPercent", DispatchServerData.dblOf(s, "discountPercent", 0));
        d.addProperty("phoneNumber", DispatchServerData.str(s, "phoneNumber", ""));
        d.addProperty("orderType", DispatchServerData.intOf(s, "orderType", 0));
        d.addProperty("distance", DispatchServerData.intOf(s, "distance", 0));
        d.addProperty("clientBonusBalance", DispatchServerData.dblOf(s, "clientBonusBalance", 0));
        d.add("paymentTypes", s.get("paymentTypes"));
        d.addProperty("transfer", DispatchServerData.intOf(s, "transferId", 0) > 0
                || DispatchServerData.boolOf(s, "transfer", false));
        d.addProperty("markupAmount", DispatchServerData.dblOf(s, "markupAmount", 0));
        d.addProperty("markupPercent", DispatchServerData.dblOf(s, "markupPercent", 0));
        d.addProperty("bankCardPaymentState", DispatchServerData.intOf(s, "bankCardPaymentState", 0));
        d.addProperty("bankCardPaymentAmount", DispatchServerData.dblOf(s, "bankCardPaymentAmount", 0));
        d.addProperty("bonusesPaymentAmount", DispatchServerData.dblOf(s, "bonusesPaymentAmount", 0));
        if (s.has("details")) {
            for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("details").entrySet()) {
                d.add(e.getKey(), e.getValue());
            }
        }
        return DispatchServerData.GSON.fromJson(d, OrderDetailsData.class);
    }

    CurrentOrderData currentOrderData(Order o, Driver d) {
        CurrentOrderData c = new CurrentOrderData();
        c.orderDetailsData = details(o);
        c.orderStatus = (byte) Math.max(o.state, 0);
        c.autoType = DispatchServerData.intOf(o.src, "carType", d != null ? d.account.autoType : -1);
        return c;
    }

    Order currentOrder(Driver d) {
        for (Order o : orders.values()) {
            if (o.driverId == d.driverId && o.isActive()) {
                return o;
            }
        }
        return null;
    }

    List<ReservedOrderData> reservedOrders(Driver d) {
        List<ReservedOrderData> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.driverId == d.driverId && o.state == STATE_ACCEPTED) {
                list.add(reservedData(o));
            }
        }
        return list;
    }

    boolean visibleTo(Order o, Driver d) {
        return o.driverId == d.driverId || o.offeredTo == d.driverId || (o.broadcast && o.state == STATE_FREE);
    }

    /** Whether the driver may get an offer now. */
    boolean isFree(Driver d) {
        return d.isConnected() && d.sessionOpen && !d.onBreak && !d.isBanned() && currentOrder(d) == null;
    }

    /** Picks the driver for an offer: first in the queue of the order's parking, then of any parking, then any. */
    Driver pickDriver(Order o) {
        int parkingId = DispatchServerData.intOf(o.src, "parkingId", -1);
        List<List<Integer>> order = new ArrayList<>();
        if (queues.containsKey(parkingId)) {
            order.add(queues.get(parkingId));
        }
        order.addAll(queues.values());
        for (List<Integer> q : order) {
            for (int id : q) {
                Driver d = drivers.get(id);
                if (d != null && isFree(d) && !o.rejectedBy.contains(id)) {
                    return d;
                }
            }
        }
        for (Driver d : drivers.values()) {
            if (isFree(d) && !o.rejectedBy.contains(d.driverId)) {
                return d;
            }
        }
        return null;
    }

    /** Offers an order to one driver (code 7); returns that driver's id, 0 if none is free. */
    synchronized int offer(Order o, Driver to) {
        Driver d = to != null ? to : pickDriver(o);
        if (d == null) {
            return 0;
        }
        o.offeredTo = d.driverId;
        o.broadcast = false;
        send(d, PacketCode.ORDER_PACKET_CODE, orderData(o));
        int timeout = data.config().applyOrderTimeout;
        if (timeout > 0) {
            final int orderId = o.orderId;
            final int driverId = d.driverId;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (DispatchServer.this) {
                        Order x = orders.get(orderId);
                        if (x != null && x.state == STATE_FREE && x.offeredTo == driverId) {
                            log("order " + orderId + " not answered by driver " + driverId + " in time");
                            passOn(x, driverId);
                        }
                    }
                }
            }, (timeout + 5) * 1000L);
        }
        return d.driverId;
    }

    /** The driver would not take the offer: offer it to the next free driver, if any. */
    void passOn(Order o, int driverId) {
        o.rejectedBy.add(driverId);
        o.offeredTo = 0;
        Driver next = pickDriver(o);
        if (next != null) {
            log("order " + o.orderId + " offered to the next driver, " + next.driverId);
            offer(o, next);
        }
    }

    /** Broadcasts orders of one source to the drivers given (all on duty if null). */
    synchronized int broadcast(List<Order> list, List<Driver> to) {
        if (list.isEmpty()) {
            return 0;
        }
        List<Object> payload = new ArrayList<>();
        for (Order o : list) {
            o.broadcast = true;
            payload.add(orderData(o));
        }
        int code = broadcastCode(list.get(0).source);
        int n = 0;
        for (Driver d : to != null ? to : drivers.values()) {
            if (d.isConnected() && (to != null || d.sessionOpen)) {
                send(d, code, payload);
                n++;
            }
        }
        return n;
    }

    private void sendFreeOrders(Driver d) {
        Map<Integer, List<Object>> bySource = new TreeMap<>();
        for (Order o : orders.values()) {
            if (o.broadcast && o.state == STATE_FREE) {
                List<Object> l = bySource.get(o.source);
                if (l == null) {
                    l = new ArrayList<>();
                    bySource.put(o.source, l);
                }
                l.add(orderData(o));
            }
        }
        for (Map.Entry<Integer, List<Object>> e : bySource.entrySet()) {
            send(d, broadcastCode(e.getKey()), e.getValue());
        }
    }

    /** Removes an order from every driver's list with the delete code of its source. */
    synchronized void deleteEverywhere(Order o, Driver except) {
        for (Driver d : drivers.values()) {
            if (d != except) {
                send(d, deleteCode(o.source), o.orderId);
            }
        }
    }

    private void accept(Driver d, int code, AcceptOrderWithDeliveryTimeData req) {
        int orderId = req.orderId != null ? req.orderId : 0;
        Order o = orders.get(orderId);
        int source = sourceOfAcceptCode(code);
        boolean ok = o != null && o.source == source && o.state == STATE_FREE
                && (o.offeredTo == d.driverId || o.broadcast)
                && d.sessionOpen && !d.isBanned();
        if (ok && o.broadcast && o.offeredTo == 0 && currentOrder(d) != null && isDueNow(o)) {
            ok = false;   // busy with an order and this one is for now
        }
        if (!ok) {
            if (code == PacketCode.EXCHANGE_ORDER_ACCEPT) {
                AcceptExchangeOrderData r = new AcceptExchangeOrderData();
                r.orderId = orderId;
                r.result = AcceptOrderPacket.RESULT_NOT_ALLOWED;
                send(d, code, r);
            } else {
                AcceptOrderData r = new AcceptOrderData();
                r.orderId = orderId;
                r.result = AcceptOrderPacket.RESULT_NOT_ALLOWED;
                send(d, code, r);
            }
            return;
        }
        boolean wasBroadcast = o.broadcast;
        o.state = STATE_ACCEPTED;
        o.driverId = d.driverId;
        o.offeredTo = 0;
        o.broadcast = false;
        d.onBreak = false;
        if (req.deliveryTime != null && req.deliveryTime > 0) {
            o.src.addProperty("deliveryTime", req.deliveryTime);
        }
        if (wasBroadcast) {
            deleteEverywhere(o, d);
        }
        if (code == PacketCode.EXCHANGE_ORDER_ACCEPT) {
            int oldId = o.orderId;
            orders.remove(oldId);
            o.orderId = nextOrderId();
            o.src.addProperty("orderId", o.orderId);
            orders.put(o.orderId, o);
            AcceptExchangeOrderData r = new AcceptExchangeOrderData();
            r.orderId = oldId;
            r.result = AcceptOrderPacket.RESULT_OK;
            r.newOrderId = o.orderId;
            send(d, code, r);
        } else {
            AcceptOrderData r = new AcceptOrderData();
            r.orderId = orderId;
            r.result = AcceptOrderPacket.RESULT_OK;
            send(d, code, r);
        }
        if (source == SOURCE_OWN || source == SOURCE_EXCHANGE) {
            send(d, PacketCode.ORDER_DETAILS_PACKET_CODE, details(o));
        } else {
            // the outside service confirms: the order becomes the driver's
            int acceptedCode = source == SOURCE_UPUP ? PacketCode.UPUP_ORDER_ACCEPTED
                    : source == SOURCE_RBT ? PacketCode.RBT_ORDER_ACCEPTED : PacketCode.MULTI_TAXI_ORDER_ACCEPTED;
            send(d, acceptedCode, currentOrderData(o, d));
        }
        if (isDueNow(o) && currentOrder(d) == null) {
            o.state = STATE_PERFORMING;
            leaveAllParkings(d, true);
        }
    }

    /** Whether the order is for now, not for later (later ones stay accepted: reserved). */
    boolean isDueNow(Order o) {
        Date date = data.parseDate(DispatchServerData.str(o.src, "date", null));
        OrderTypeData t = data.orderType(DispatchServerData.intOf(o.src, "orderType", 0));
        long lead = (t != null && t.orderReminderTime > 0 ? t.orderReminderTime : 30) * 60000L;
        return date == null || date.getTime() - System.currentTimeMillis() <= lead;
    }

    private void changeState(Driver d, int orderId, int state) {
        Order o = orders.get(orderId);
        if (o == null || o.driverId != d.driverId) {
            OrderStateData r = new OrderStateData();
            r.orderId = orderId;
            r.state = (byte) (o == null ? STATE_CANCELLED : o.state);
            send(d, PacketCode.ORDER_STATE_PACKET_CODE, r);
            return;
        }
        Order current = currentOrder(d);
        boolean ok = state >= o.state && state <= STATE_DONE && o.state >= STATE_ACCEPTED
                && (current == null || current == o);
        if (ok) {
            if (o.state < STATE_PERFORMING && state >= STATE_PERFORMING) {
                leaveAllParkings(d, true);
            }
            if (state == STATE_ON_ROUTE && o.state != STATE_ON_ROUTE) {
                d.zoneId = d.hasLocation ? data.zoneAt(d.lat, d.lng) : 0;
            }
            o.state = state;
        }
        OrderStateData r = new OrderStateData();
        r.orderId = orderId;
        r.state = (byte) o.state;
        send(d, PacketCode.ORDER_STATE_PACKET_CODE, r);
    }

    private void done(Driver d, OrderDoneData done) {
        Order o = orders.get(done.orderId);
        OrderStateData r = new OrderStateData();
        r.orderId = done.orderId;
        if (o != null && o.driverId == d.driverId && o.state >= STATE_ACCEPTED && o.state <= STATE_DONE) {
            o.state = STATE_DONE;
            o.done = done;
            double paid = 0;
            if (done.payments != null) {
                for (PaymentData p : done.payments) {
                    paid += p.price;
                }
            }
            o.src.addProperty("paid", paid);
            log("   order " + o.orderId + " done by " + d.driverId + ", paid " + paid);
        }
        r.state = (byte) (o == null ? STATE_CANCELLED : o.state);
        send(d, PacketCode.ORDER_STATE_PACKET_CODE, r);
    }

    private void cancelByDriver(Driver d, CancelOrderData req) {
        Order o = orders.get(req.orderId);
        boolean ok = false;
        String text = null;
        if (o != null) {
            OrderTypeData type = data.orderType(DispatchServerData.intOf(o.src, "orderType", 0));
            if (req.reasonId == CancelOrderPacket.REASON_DRIVER_REJECT || req.reasonId == CancelOrderPacket.REASON_TIMEOUT_REJECT) {
                // the driver rejects an offer, or lets it time out
                ok = o.state == STATE_FREE && (o.offeredTo == d.driverId || o.broadcast);
                if (ok) {
                    o.rejectedBy.add(d.driverId);
                    log("   order " + o.orderId + (req.reasonId == CancelOrderPacket.REASON_DRIVER_REJECT ? " rejected by " : " not answered by ") + d.driverId);
                }
            } else if (req.reasonId == CancelOrderPacket.REASON_RETURN_REJECT) {
                // the driver gives an accepted order back
                ok = o.driverId == d.driverId && o.state >= STATE_ACCEPTED && o.state < STATE_DONE
                        && (type == null || type.driverCanReturn);
                if (ok) {
                    o.state = STATE_FREE;
                    o.driverId = 0;
                    o.rejectedBy.add(d.driverId);
                    log("   order " + o.orderId + " returned by " + d.driverId);
                }
            } else {
                ok = o.driverId == d.driverId && o.state >= STATE_ACCEPTED && o.state < STATE_DONE
                        && (type == null || type.driverCanCancel);
                if (ok) {
                    o.state = STATE_CANCELLED;
                    text = data.rejectReasonText(req.reasonId);
                    o.cancelReason = text;
                }
            }
        }
        if (ok) {
            CancelOrderData r = new CancelOrderData();
            r.orderId = req.orderId;
            r.reasonId = req.reasonId;
            r.reasonText = text != null ? text : "";   // the app shows a non-empty text as the cancel notice
            send(d, PacketCode.CANCEL_ORDER_PACKET_CODE, r);
            if (o.state == STATE_FREE && (o.offeredTo == d.driverId || req.reasonId == CancelOrderPacket.REASON_RETURN_REJECT)) {
                passOn(o, d.driverId);
            }
        } else {
            OrderStateData r = new OrderStateData();
            r.orderId = req.orderId;
            r.state = (byte) (o == null ? STATE_CANCELLED : o.state);
            send(d, PacketCode.ORDER_STATE_PACKET_CODE, r);
        }
    }

    private void pullTaximeter(Driver d, int orderId) {
        Order o = orders.get(orderId);
        TaximeterData t = o != null && o.driverId == d.driverId ? o.taximeter : null;
        if (t == null) {
            t = new TaximeterData();
            t.orderId = orderId;
            t.statements = new ArrayList<>();
            t.time = data.formatDate(new Date());
        }
        send(d, PacketCode.PULL_TAXIMETER_STATE, t);
    }

    private void externalTariff(Driver d, int code, int orderId) {
        String name;
        Class<?> type;
        switch (code) {
            case PacketCode.UPUP_TARIFF: name = "upup"; type = UpUpTariffData.class; break;
            case PacketCode.RBT_TARIFF: name = "rbt"; type = RbtTariffData.class; break;
            case PacketCode.MULTI_TAXI_TARIFF: name = "multiTaxi"; type = MultiTaxiTariffData.class; break;
            default: name = "exchange"; type = ExchangerTariffData.class; break;
        }
        JsonObject t = data.externalTariff(name);
        Order o = orders.get(orderId);
        if (o != null && o.src.has("tariff") && o.src.get("tariff").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.src.getAsJsonObject("tariff").entrySet()) {
                t.add(e.getKey(), e.getValue());
            }
        }
        t.addProperty("orderId", orderId);
        send(d, code, DispatchServerData.GSON.fromJson(t, type));
    }

    private void transfer(Driver d, int orderId) {
        Order o = orders.get(orderId);
        int transferId = o == null ? 0 : DispatchServerData.intOf(o.src, "transferId",
                DispatchServerData.boolOf(o.src, "transfer", false) ? 1 : 0);
        JsonObject t = transferId > 0 ? data.transfer(transferId) : null;
        TransferData r = t != null ? DispatchServerData.GSON.fromJson(t, TransferData.class) : new TransferData();
        r.orderId = orderId;
        if (t == null) {
            r.transferId = 0;
        }
        send(d, PacketCode.TRANSFER, r);
    }

    private void illegitimate(Driver d) {
        IllegitimateOrderData r = new IllegitimateOrderData();
        if (!data.config().illegitimateOrder || !d.sessionOpen || d.isBanned() || currentOrder(d) != null) {
            r.result = 2;
            send(d, PacketCode.ILLEGITIMATE_ORDER_PACKET_CODE, r);
            return;
        }
        JsonObject json = new JsonObject();
        double[] loc = d.hasLocation ? new double[] {d.lat, d.lng} : data.defaultLocation();
        json.addProperty("lat", loc[0]);
        json.addProperty("lng", loc[1]);
        json.addProperty("address", String.format(Locale.ROOT, "%.5f, %.5f", loc[0], loc[1]));
        json.addProperty("client", "Street client");
        Order o = order(json, SOURCE_OWN);
        o.driverId = d.driverId;
        o.state = STATE_ON_ROUTE;
        d.zoneId = data.zoneAt(loc[0], loc[1]);
        leaveAllParkings(d, true);
        r.result = 1;
        r.orderData = currentOrderData(o, d);
        send(d, PacketCode.ILLEGITIMATE_ORDER_PACKET_CODE, r);
    }

    // ---------------------------------------------------------------- msgpack values

    private static String string(ArrayValue a, int i) {
        if (a.size() <= i || a.get(i).isNilValue()) {
            return null;
        }
        return a.get(i).asRawValue().getString();
    }

    private static int integer(ArrayValue a, int i, int def) {
        if (a.size() <= i || a.get(i).isNilValue()) {
            return def;
        }
        return (int) number(a, i);
    }

    private static double number(ArrayValue a, int i) {
        if (a.size() <= i) {
            return 0;
        }
        Value v = a.get(i);
        if (v.isIntegerValue()) {
            return v.asIntegerValue().getLong();
        }
        if (v.isFloatValue()) {
            return v.asFloatValue().getDouble();
        }
        return 0;
    }
}
