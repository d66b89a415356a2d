// Stand-in for the dispatch server: its operator console. One command a line,
// "<command> [@driver[,driver...]|@all] [body]", the body JSON decoded with Gson into the
// app's socket/data class of that packet and sent msgpack-encoded to the driver(s).
package com.cynorio.stub;

import com.cynorio.socket.data.BankCardPaymentStateData;
import com.cynorio.socket.data.CancelOrderData;
import com.cynorio.socket.data.DriverInDangerData;
import com.cynorio.socket.data.MessageData;
import com.cynorio.socket.data.NotificationData;
import com.cynorio.socket.data.OrderStateData;
import com.cynorio.socket.data.QrCodeData;
import com.cynorio.socket.data.QuestionData;
import com.cynorio.socket.data.RatingData;
import com.cynorio.socket.data.ReservedOrderData;
import com.cynorio.socket.data.TransferData;
import com.cynorio.socket.packet.DriverLocationPacket;
import com.cynorio.socket.packet.PacketCode;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DispatchServerConsole {

    static final String HELP = ""
            + "commands: <command> [@driver[,driver]|@all] [body]   (no @: every connected driver, or the only one)\n"
            + "  order [@d] {CommonOrderData}        offer an order (7); without @ the first free driver in the queues\n"
            + "  broadcast [@d] {..}|[{..},..]       broadcast orders (8)\n"
            + "  upup|rbt|multitaxi|exchange [@d] {..}|[..]  external orders (51, 56, 65, 36)\n"
            + "  reserved @d {..}|[..]               give orders to a driver as reserved; sends its list (25)\n"
            + "  current @d <orderId>                make it the driver's current order (30)\n"
            + "  restore @d <orderId>                restore an order to the driver (48)\n"
            + "  update-order {orderId,..fields}     change an order; its driver gets the details (47)\n"
            + "  delete <orderId>                    withdraw an order (12/55/60/68/38 by source)\n"
            + "  cancel {orderId,reasonId,reasonText} cancel the driver's order (17)\n"
            + "  state {orderId,state}               set an order's state (13)\n"
            + "  clean-broadcast [@d]                clear broadcast orders (29)\n"
            + "  message [@d] text | {messageId,text} message (20)\n"
            + "  question [@d] <questionId>          question from the configuration (21)\n"
            + "  sos {driverId,status,driverName,driverCar}  another driver's SOS (26)\n"
            + "  qr [@d] [{title,content},..]        QR codes (63)\n"
            + "  notify [@d] {title,message}         notification (64)\n"
            + "  ban @d {date}|{minutes}             ban (34);  unban @d\n"
            + "  transfer @d {orderId,transferId,..} transfer (61)\n"
            + "  bankcard {orderId,state}            bank-card payment state (62)\n"
            + "  rating [@d] {value,rating}          rating change (46)\n"
            + "  zone [@d] <zoneId>                  tariff zone (42)\n"
            + "  update [@d]                         update available (41)\n"
            + "  config {ConfigData fields}          change the configuration, bump its version, send it (1)\n"
            + "  queue {parkingId,driverId,position} put a driver in a queue (6);  unqueue {parkingId,driverId}\n"
            + "  disconnect [@d]                     tell the driver to disconnect (31) and close\n"
            + "  locate [@d]                         ask for the driver's location (19)\n"
            + "  driver-state {driverId,state}       another driver ready (1) or not (0); drivers' states (40)\n"
            + "  push [@d] <code> [DataClass] [json] any packet; DataClass from socket/data, or Integer/Byte/Boolean/String\n"
            + "  drivers | orders | queues | help | quit";

    private final DispatchServer server;

    public DispatchServerConsole(DispatchServer server) {
        this.server = server;
    }

    public void run(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            String t = line.trim();
            if (t.equals("quit") || t.equals("exit")) {
                break;
            }
            String out = execute(t);
            if (!out.isEmpty()) {
                server.log(out);
            }
        }
    }

    /** Runs one command; returns what it has to say. */
    public String execute(String line) {
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#")) {
            return "";
        }
        int sp = t.indexOf(' ');
        String cmd = sp < 0 ? t : t.substring(0, sp);
        String rest = sp < 0 ? "" : t.substring(sp + 1).trim();
        String target = null;
        if (rest.startsWith("@")) {
            int e = rest.indexOf(' ');
            target = e < 0 ? rest.substring(1) : rest.substring(1, e);
            rest = e < 0 ? "" : rest.substring(e + 1).trim();
        }
        try {
            synchronized (server) {
                String out = run(cmd.toLowerCase(), target, rest);
                server.statesChanged();
                return out;
            }
        } catch (RuntimeException e) {
            return "error: " + e;
        }
    }

    private String run(String cmd, String target, String body) {
        switch (cmd) {
            case "help":
                return HELP;
            case "drivers":
                return drivers();
            case "orders":
                return orders();
            case "queues":
                return DispatchServerData.GSON.toJson(server.queues);
            case "order":
                return offer(target, body);
            case "broadcast":
                return broadcast(target, body, DispatchServer.SOURCE_OWN);
            case "upup":
                return broadcast(target, body, DispatchServer.SOURCE_UPUP);
            case "rbt":
                return broadcast(target, body, DispatchServer.SOURCE_RBT);
            case "multitaxi":
                return broadcast(target, body, DispatchServer.SOURCE_MULTI_TAXI);
            case "exchange":
                return broadcast(target, body, DispatchServer.SOURCE_EXCHANGE);
            case "reserved":
                return reserved(target, body);
            case "current":
            case "restore":
                return current(cmd, target, body);
            case "update-order":
                return updateOrder(body);
            case "delete":
                return delete(body);
            case "cancel":
                return cancel(body);
            case "state":
                return state(body);
            case "clean-broadcast":
                return cleanBroadcast(target);
            case "message":
                return message(target, body);
            case "question":
                return question(target, Integer.parseInt(body.trim()));
            case "sos":
                return sos(body);
            case "qr":
                return send(target, PacketCode.SHOW_QR_CODES, list(body, QrCodeData.class));
            case "notify":
                return send(target, PacketCode.SHOW_NOTIFICATION, decode(body, NotificationData.class));
            case "ban":
            case "unban":
                return ban(cmd.equals("ban"), target, body);
            case "transfer":
                return send(target, PacketCode.TRANSFER, decode(body, TransferData.class));
            case "bankcard":
                return bankCard(body);
            case "rating":
                return send(target, PacketCode.RATING_PACKET_CODE, decode(body, RatingData.class));
            case "zone":
                return send(target, PacketCode.TARIFF_ZONE_PACKET_CODE, Integer.parseInt(body.trim()));
            case "update":
                return send(target, PacketCode.CHECK_UPDATE_PACKET_CODE, null);
            case "config":
                return config(body);
            case "queue":
            case "unqueue":
                return queue(cmd.equals("queue"), body);
            case "disconnect":
                return disconnect(target);
            case "locate":
                return send(target, DriverLocationPacket.CODE, null);
            case "driver-state":
                return driverState(body);
            case "push":
                return push(target, body);
            default:
                return "unknown command '" + cmd + "'; try help";
        }
    }

    // ---- targets

    private List<DispatchServer.Driver> targets(String target) {
        List<DispatchServer.Driver> list = new ArrayList<>();
        if (target == null || target.equals("all")) {
            for (DispatchServer.Driver d : server.drivers.values()) {
                if (d.isConnected()) {
                    list.add(d);
                }
            }
            return list;
        }
        for (String id : target.split(",")) {
            DispatchServer.Driver d = server.drivers.get(Integer.parseInt(id.trim()));
            if (d == null) {
                throw new IllegalArgumentException("no driver " + id);
            }
            list.add(d);
        }
        return list;
    }

    private DispatchServer.Driver single(String target) {
        List<DispatchServer.Driver> list = targets(target);
        if (list.size() != 1) {
            throw new IllegalArgumentException("name one driver with @id (" + list.size() + " match)");
        }
        return list.get(0);
    }

    private String send(String target, int code, Object data) {
        List<String> to = new ArrayList<>();
        for (DispatchServer.Driver d : targets(target)) {
            if (d.isConnected()) {
                server.send(d, code, data);
                to.add(String.valueOf(d.driverId));
            }
        }
        return "[" + code + "] sent to " + (to.isEmpty() ? "nobody" : String.join(",", to));
    }

    // ---- JSON

    static JsonElement json(String body) {
        return new JsonParser().parse(body.isEmpty() ? "{}" : body);
    }

    static <T> T decode(String body, Class<T> type) {
        return DispatchServerData.GSON.fromJson(json(body), type);
    }

    static <T> List<T> list(String body, Class<T> type) {
        JsonElement e = json(body.isEmpty() ? "[]" : body);
        List<T> list = new ArrayList<>();
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(DispatchServerData.GSON.fromJson(item, type));
            }
        } else {
            list.add(DispatchServerData.GSON.fromJson(e, type));
        }
        return list;
    }

    static List<JsonObject> objects(String body) {
        JsonElement e = json(body);
        List<JsonObject> list = new ArrayList<>();
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(item.getAsJsonObject());
            }
        } else if (e.isJsonObject()) {
            list.add(e.getAsJsonObject());
        } else {
            JsonObject o = new JsonObject();
            o.add("orderId", e);
            list.add(o);
        }
        return list;
    }

    private DispatchServer.Order existing(String body) {
        JsonElement e = json(body);
        int id = e.isJsonObject() ? DispatchServerData.intOf(e.getAsJsonObject(), "orderId", 0) : e.getAsInt();
        DispatchServer.Order o = server.orders.get(id);
        if (o == null) {
            throw new IllegalArgumentException("no order " + id);
        }
        return o;
    }

    // ---- orders

    private String offer(String target, String body) {
        DispatchServer.Order o = server.order(json(body).getAsJsonObject(), DispatchServer.SOURCE_OWN);
        if (o.state != DispatchServer.STATE_FREE) {
            return "order " + o.orderId + " is taken (state " + o.state + ")";
        }
        int to = server.offer(o, target == null ? null : single(target));
        return to == 0 ? "order " + o.orderId + " kept: no free driver" : "order " + o.orderId + " offered to " + to;
    }

    private String broadcast(String target, String body, int source) {
        List<DispatchServer.Order> list = new ArrayList<>();
        for (JsonObject j : objects(body)) {
            DispatchServer.Order o = server.order(j, source);
            if (o.state == DispatchServer.STATE_FREE) {
                list.add(o);
            }
        }
        int n = server.broadcast(list, target == null ? null : targets(target));
        List<String> ids = new ArrayList<>();
        for (DispatchServer.Order o : list) {
            ids.add(String.valueOf(o.orderId));
        }
        return "orders " + ids + " broadcast to " + n + " driver(s)";
    }

    private String reserved(String target, String body) {
        DispatchServer.Driver d = single(target);
        if (!body.isEmpty()) {
            for (JsonObject j : objects(body)) {
                DispatchServer.Order o = server.order(j, DispatchServer.SOURCE_OWN);
                o.driverId = d.driverId;
                o.state = DispatchServer.STATE_ACCEPTED;
                o.broadcast = false;
                o.offeredTo = 0;
            }
        }
        List<ReservedOrderData> list = server.reservedOrders(d);
        server.send(d, PacketCode.RESERVED_ORDERS_PACKET_CODE, list);
        return list.size() + " reserved order(s) sent to " + d.driverId;
    }

    private String current(String cmd, String target, String body) {
        DispatchServer.Driver d = single(target);
        DispatchServer.Order o;
        JsonElement e = json(body);
        if (e.isJsonObject() && !server.orders.containsKey(DispatchServerData.intOf(e.getAsJsonObject(), "orderId", 0))) {
            o = server.order(e.getAsJsonObject(), DispatchServer.SOURCE_OWN);
        } else {
            o = existing(body);
        }
        DispatchServer.Order busy = server.currentOrder(d);
        if (busy != null && busy != o) {
            return "driver " + d.driverId + " is busy with order " + busy.orderId;
        }
        if (o.driverId != 0 && o.driverId != d.driverId && o.state >= DispatchServer.STATE_ACCEPTED) {
            return "order " + o.orderId + " belongs to driver " + o.driverId;
        }
        if (o.broadcast && o.state == DispatchServer.STATE_FREE) {
            server.deleteEverywhere(o, d);
        }
        o.driverId = d.driverId;
        o.broadcast = false;
        o.offeredTo = 0;
        if (!o.isActive()) {
            o.state = DispatchServer.STATE_PERFORMING;
        }
        server.leaveAllParkings(d, true);
        int code = cmd.equals("restore") ? PacketCode.ORDER_RESTORE_PACKET_CODE : PacketCode.CURRENT_ORDER_PACKET_CODE;
        server.send(d, code, server.currentOrderData(o, d));
        return "order " + o.orderId + " is now current for " + d.driverId;
    }

    private String updateOrder(String body) {
        JsonObject j = json(body).getAsJsonObject();
        DispatchServer.Order o = existing(body);
        for (Map.Entry<String, JsonElement> e : j.entrySet()) {
            o.src.add(e.getKey(), e.getValue());
        }
        int to = o.driverId != 0 ? o.driverId : o.offeredTo;
        DispatchServer.Driver d = server.drivers.get(to);
        if (d == null || !d.isConnected()) {
            return "order " + o.orderId + " changed; no driver to tell";
        }
        server.send(d, PacketCode.ORDER_UPDATE_PACKET_CODE, server.details(o));
        return "order " + o.orderId + " changed; driver " + to + " told";
    }

    private String delete(String body) {
        DispatchServer.Order o = existing(body);
        server.orders.remove(o.orderId);
        server.deleteEverywhere(o, null);
        return "order " + o.orderId + " withdrawn";
    }

    private String cancel(String body) {
        CancelOrderData c = decode(body, CancelOrderData.class);
        DispatchServer.Order o = existing(body);
        if (c.reasonText == null) {
            String text = server.data.rejectReasonText(c.reasonId);
            c.reasonText = text != null ? text : "Cancelled by the dispatcher";
        }
        int to = o.driverId != 0 ? o.driverId : o.offeredTo;
        o.state = DispatchServer.STATE_CANCELLED;
        o.cancelReason = c.reasonText;
        if (o.broadcast) {
            server.deleteEverywhere(o, null);
        }
        DispatchServer.Driver d = server.drivers.get(to);
        if (d == null || !d.isConnected()) {
            return "order " + o.orderId + " cancelled; no driver to tell";
        }
        server.send(d, PacketCode.CANCEL_ORDER_PACKET_CODE, c);
        return "order " + o.orderId + " cancelled; driver " + to + " told";
    }

    private String state(String body) {
        OrderStateData s = decode(body, OrderStateData.class);
        DispatchServer.Order o = existing(body);
        o.state = s.state;
        DispatchServer.Driver d = server.drivers.get(o.driverId);
        if (d == null || !d.isConnected()) {
            return "order " + o.orderId + " state " + s.state + "; no driver to tell";
        }
        server.send(d, PacketCode.ORDER_STATE_PACKET_CODE, s);
        return "order " + o.orderId + " state " + s.state + "; driver " + d.driverId + " told";
    }

    private String cleanBroadcast(String target) {
        if (target == null) {
            for (DispatchServer.Order o : server.orders.values()) {
                o.broadcast = false;
            }
        }
        return send(target, PacketCode.CLEAN_BROADCAST_PACKET_CODE, null);
    }

    // ---- drivers

    private String message(String target, String body) {
        MessageData m;
        if (body.startsWith("{")) {
            m = decode(body, MessageData.class);
        } else {
            m = new MessageData();
            m.text = body;
        }
        return send(target, PacketCode.MESSAGE_PACKET_CODE, m);
    }

    private String question(String target, int questionId) {
        List<QuestionData> questions = server.data.config().questions;
        boolean known = false;
        if (questions != null) {
            for (QuestionData q : questions) {
                known |= q.questionId == questionId;
            }
        }
        if (!known) {
            return "no question " + questionId + " in the configuration";
        }
        return send(target, PacketCode.ANSWER_PACKET_CODE, questionId);
    }

    private String sos(String body) {
        JsonObject j = json(body).getAsJsonObject();
        int driverId = DispatchServerData.intOf(j, "driverId", 0);
        boolean inDanger = DispatchServerData.intOf(j, "status", 1) != 0;
        DriverInDangerData info = server.danger(driverId, inDanger);
        if (j.has("driverName")) {
            info.driverName = j.get("driverName").getAsString();
        }
        if (j.has("driverCar")) {
            info.driverCar = j.get("driverCar").getAsString();
        }
        DispatchServer.Driver own = server.drivers.get(driverId);
        if (own != null) {
            own.inDanger = inDanger;
        }
        int n = 0;
        for (DispatchServer.Driver d : server.drivers.values()) {
            if (d.driverId != driverId && d.isConnected()) {
                server.send(d, PacketCode.DRIVER_IN_DANGER_PACKET_CODE, info);
                n++;
            }
        }
        return "driver " + driverId + (inDanger ? " in danger" : " out of danger") + ": told " + n + " driver(s)";
    }

    private String ban(boolean banned, String target, String body) {
        DispatchServer.Driver d = single(target);
        Date until = null;
        if (banned) {
            JsonObject j = json(body).getAsJsonObject();
            if (j.has("date")) {
                until = server.data.parseDate(j.get("date").getAsString());
            } else {
                until = new Date(System.currentTimeMillis() + DispatchServerData.intOf(j, "minutes", 60) * 60000L);
            }
            d.onBreak = false;
        }
        d.bannedUntil = until;
        server.send(d, PacketCode.BAN_PACKET_CODE, server.ban(banned, until));
        return banned ? "driver " + d.driverId + " banned until " + server.data.formatDate(until)
                : "driver " + d.driverId + " unbanned";
    }

    private String bankCard(String body) {
        BankCardPaymentStateData s = decode(body, BankCardPaymentStateData.class);
        DispatchServer.Order o = existing(body);
        o.src.addProperty("bankCardPaymentState", s.state);
        DispatchServer.Driver d = server.drivers.get(o.driverId);
        if (d == null || !d.isConnected()) {
            return "order " + o.orderId + " payment state " + s.state + "; no driver to tell";
        }
        server.send(d, PacketCode.BANK_CARD_PAYMENT_STATE, s);
        return "order " + o.orderId + " payment state " + s.state + "; driver " + d.driverId + " told";
    }

    private String config(String body) {
        int version = server.data.patchConfig(json(body).getAsJsonObject());
        for (Integer parkingId : server.data.parkingIds()) {
            if (!server.queues.containsKey(parkingId)) {
                server.queues.put(parkingId, new ArrayList<Integer>());
            }
        }
        return "configuration version " + version + "; " + send(null, PacketCode.CONFIG_PACKET_CODE, server.data.config());
    }

    private String queue(boolean add, String body) {
        JsonObject j = json(body).getAsJsonObject();
        int parkingId = DispatchServerData.intOf(j, "parkingId", 0);
        int driverId = DispatchServerData.intOf(j, "driverId", 0);
        if (!server.queues.containsKey(parkingId)) {
            return "no parking " + parkingId;
        }
        if (add) {
            server.enqueue(parkingId, driverId, DispatchServerData.intOf(j, "position", -1));
        } else {
            server.dequeue(parkingId, driverId, true);
        }
        return "parking " + parkingId + ": " + server.queues.get(parkingId);
    }

    private String driverState(String body) {
        JsonObject j = json(body).getAsJsonObject();
        int driverId = DispatchServerData.intOf(j, "driverId", 0);
        DispatchServerData.OtherDriver o = server.data.otherDrivers.get(driverId);
        if (o == null) {
            o = new DispatchServerData.OtherDriver();
            o.driverId = driverId;
            o.name = DispatchServerData.str(j, "name", String.valueOf(driverId));
            o.car = DispatchServerData.str(j, "car", "");
            server.data.otherDrivers.put(driverId, o);
        }
        o.state = DispatchServerData.intOf(j, "state", 1);
        return "driver " + driverId + " state " + o.state;
    }

    private String disconnect(String target) {
        String out = send(target, PacketCode.DISCONNECT_PACKET_CODE, null);
        for (DispatchServer.Driver d : targets(target)) {
            if (d.isConnected()) {
                d.connection.close();
            }
        }
        return out;
    }

    private String push(String target, String body) {
        String[] parts = body.split("\\s+", 3);
        int code = Integer.parseInt(parts[0]);
        Object data = null;
        if (parts.length >= 2) {
            String second = parts[1];
            boolean isClass = Character.isLetter(second.charAt(0)) && !second.equals("true") && !second.equals("false")
                    && !second.equals("null");
            if (isClass) {
                Class<?> type = type(second);
                String json = parts.length > 2 ? parts[2] : "";
                JsonElement e = json(json);
                if (e.isJsonArray()) {
                    data = list(json, type);
                } else if (e.isJsonPrimitive()) {
                    data = primitive(e.getAsJsonPrimitive(), type);
                } else {
                    data = DispatchServerData.GSON.fromJson(e, type);
                }
            } else {
                String json = body.substring(body.indexOf(second));
                JsonElement e = json(json);
                data = e.isJsonPrimitive() ? primitive(e.getAsJsonPrimitive(), null) : DispatchServerData.GSON.fromJson(e, Object.class);
            }
        }
        return send(target, code, data);
    }

    private static Object primitive(JsonPrimitive p, Class<?> type) {
        if (type == Byte.class) {
            return p.getAsByte();
        }
        if (type == String.class || p.isString()) {
            return p.getAsString();
        }
        if (type == Boolean.class || p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (type == Double.class || type == Float.class) {
            return p.getAsDouble();
        }
        return p.getAsInt();
    }

    private static Class<?> type(String name) {
        switch (name) {
            case "Integer":
                return Integer.class;
            case "Byte":
                return Byte.class;
            case "Boolean":
                return Boolean.class;
            case "String":
                return String.class;
            case "Double":
                return Double.class;
            default:
                try {
                    return Class.forName(name.contains(".") ? name : "com.cynorio.socket.data." + name);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("no data class " + name);
                }
        }
    }

    // ---- listings

    private String drivers() {
        StringBuilder s = new StringBuilder();
        for (DispatchServer.Driver d : server.drivers.values()) {
            DispatchServer.Order current = server.currentOrder(d);
            s.append(d.driverId).append(' ').append(d.account.name)
                    .append(d.isConnected() ? " connected" : " offline")
                    .append(d.sessionOpen ? ", on duty" : ", off duty")
                    .append(d.onBreak ? ", on break" : "")
                    .append(d.inDanger ? ", SOS" : "")
                    .append(d.isBanned() ? ", banned until " + server.data.formatDate(d.bannedUntil) : "")
                    .append(current != null ? ", order " + current.orderId + " state " + current.state : "")
                    .append(d.hasLocation ? String.format(Locale.ROOT, ", at %.5f,%.5f", d.lat, d.lng) : "")
                    .append('\n');
        }
        return s.toString().trim();
    }

    private String orders() {
        StringBuilder s = new StringBuilder();
        for (DispatchServer.Order o : server.orders.values()) {
            s.append(o.orderId).append(' ').append(DispatchServer.sourceName(o.source))
                    .append(" state ").append(o.state)
                    .append(o.driverId != 0 ? " driver " + o.driverId : "")
                    .append(o.offeredTo != 0 ? " offered to " + o.offeredTo : "")
                    .append(o.broadcast ? " broadcast" : "")
                    .append(' ').append(DispatchServerData.str(o.src, "address", ""))
                    .append('\n');
        }
        return s.length() == 0 ? "no orders" : s.toString().trim();
    }

}
