// Stand-in for the dispatch server: the data file it works from (drivers and passwords,
// the configuration sent as ConfigData, fixtures), and JSON helpers shared by the server
// and its operator console.
package com.cynorio.stub;

import com.cynorio.socket.data.ConfigData;
import com.cynorio.socket.data.OrderTypeData;
import com.cynorio.socket.data.PaymentTypeData;
import com.cynorio.socket.data.RejectReasonData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DispatchServerData {

    public static final String DEFAULT_FILE = "stubs/server/dispatch.json";
    public static final String RESOURCE = "/dispatch.json";

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** A driver account: login (the call sign, numeric), password, who and what drives. */
    public static class Account {
        public String login;
        public String password;
        public int driverId;
        public String name;
        public String car;
        public int autoType = -1;
        public String bannedUntil;
    }

    /** A driver that is not a client of this server but stands in queues and raises SOS. */
    public static class OtherDriver {
        public int driverId;
        public String name;
        public String car;
        public double lat;
        public double lng;
        public int state = 1;
    }

    private final JsonObject root;
    private JsonObject config;
    private final String dateFormat;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, OtherDriver> otherDrivers = new LinkedHashMap<>();

    public DispatchServerData(JsonObject root) {
        this.root = root;
        this.config = root.has("config") ? root.getAsJsonObject("config") : new JsonObject();
        this.dateFormat = str(root, "dateFormat", "yyyy-MM-dd HH:mm:ss");
        if (root.has("drivers")) {
            for (JsonElement e : root.getAsJsonArray("drivers")) {
                Account a = GSON.fromJson(e, Account.class);
                if (a.driverId == 0) {
                    a.driverId = parseIntOr(a.login, 0);
                }
                accounts.put(a.login, a);
            }
        }
        if (root.has("otherDrivers")) {
            for (JsonElement e : root.getAsJsonArray("otherDrivers")) {
                OtherDriver o = GSON.fromJson(e, OtherDriver.class);
                otherDrivers.put(o.driverId, o);
            }
        }
    }

    /** Loads from the path given, else the system property, else the class path, else the default file. */
    public static DispatchServerData load(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            path = System.getProperty(DispatchServer.DATA_PROPERTY);
        }
        if (path != null && !path.isEmpty()) {
            try (InputStream in = new FileInputStream(path)) {
                return read(in);
            }
        }
        InputStream res = DispatchServerData.class.getResourceAsStream(RESOURCE);
        if (res != null) {
            try (InputStream in = res) {
                return read(in);
            }
        }
        File file = new File(DEFAULT_FILE);
        if (!file.exists()) {
            throw new IOException("dispatch data file not found: " + file.getAbsolutePath());
        }
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        }
    }

    public static DispatchServerData read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        return new DispatchServerData(new JsonParser().parse(reader).getAsJsonObject());
    }

    public static DispatchServerData parse(String json) {
        return new DispatchServerData(new JsonParser().parse(json).getAsJsonObject());
    }

    // ---- configuration ----

    public synchronized ConfigData config() {
        return GSON.fromJson(config, ConfigData.class);
    }

    public synchronized int configVersion() {
        return intOf(config, "version", 0);
    }

    /** Merges a patch into the configuration; bumps the version unless the patch names one. */
    public synchronized int patchConfig(JsonObject patch) {
        int old = configVersion();
        JsonObject merged = config.deepCopy();
        for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
            merged.add(e.getKey(), e.getValue());
        }
        if (!patch.has("version")) {
            merged.addProperty("version", old + 1);
        }
        config = merged;
        return configVersion();
    }

    public List<Integer> parkingIds() {
        List<Integer> ids = new ArrayList<>();
        ConfigData c = config();
        if (c.parkings != null) {
            for (int i = 0; i < c.parkings.size(); i++) {
                ids.add(c.parkings.get(i).parkingId);
            }
        }
        return ids;
    }

    public OrderTypeData orderType(int id) {
        ConfigData c = config();
        if (c.orderTypes != null) {
            for (OrderTypeData t : c.orderTypes) {
                if (t.id == id) {
                    return t;
                }
            }
        }
        return null;
    }

    public PaymentTypeData paymentType(int id) {
        ConfigData c = config();
        if (c.paymentTypes != null) {
            for (PaymentTypeData t : c.paymentTypes) {
                if (t.id == id) {
                    return t;
                }
            }
        }
        return null;
    }

    public String rejectReasonText(int id) {
        ConfigData c = config();
        if (c.rejectReasons != null) {
            for (RejectReasonData r : c.rejectReasons) {
                if (r.reasonId == id) {
                    return r.reasonText;
                }
            }
        }
        return null;
    }

    // ---- fixtures ----

    public Account account(String login) {
        return login == null ? null : accounts.get(login);
    }

    public Account accountById(int driverId) {
        for (Account a : accounts.values()) {
            if (a.driverId == driverId) {
                return a;
            }
        }
        return null;
    }

    public JsonObject queues() {
        return root.has("queues") ? root.getAsJsonObject("queues") : new JsonObject();
    }

    public JsonObject transfer(int transferId) {
        if (root.has("transfers")) {
            for (JsonElement e : root.getAsJsonArray("transfers")) {
                if (intOf(e.getAsJsonObject(), "transferId", 0) == transferId) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    public JsonObject externalTariff(String name) {
        JsonObject t = root.has("externalTariffs") ? root.getAsJsonObject("externalTariffs") : null;
        return t != null && t.has(name) ? t.getAsJsonObject(name).deepCopy() : new JsonObject();
    }

    public int firstOrderId() {
        return intOf(root, "firstOrderId", 1001);
    }

    public double[] defaultLocation() {
        JsonObject l = root.has("defaultLocation") ? root.getAsJsonObject("defaultLocation") : new JsonObject();
        return new double[] {dblOf(l, "lat", 0), dblOf(l, "lng", 0)};
    }

    /** The zone that contains the point: the first polygon that does, else "outsideZone" (0 if none). */
    public int zoneAt(double lat, double lng) {
        if (root.has("zonePolygons")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("zonePolygons").entrySet()) {
                if (contains(e.getValue().getAsJsonArray(), lat, lng)) {
                    return Integer.parseInt(e.getKey());
                }
            }
        }
        return intOf(root, "outsideZone", 0);
    }

    private static boolean contains(JsonArray polygon, double lat, double lng) {
        boolean inside = false;
        int n = polygon.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double yi = polygon.get(i).getAsJsonArray().get(0).getAsDouble();
            double xi = polygon.get(i).getAsJsonArray().get(1).getAsDouble();
            double yj = polygon.get(j).getAsJsonArray().get(0).getAsDouble();
            double xj = polygon.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    // ---- dates ----

    public String formatDate(Date date) {
        return new SimpleDateFormat(dateFormat, Locale.ROOT).format(date);
    }

    public Date parseDate(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(dateFormat, Locale.ROOT).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    // ---- JSON helpers ----

    static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    static int intOf(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    static double dblOf(JsonObject o, String key, double def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsDouble();
    }

    static boolean boolOf(JsonObject o, String key, boolean def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }

    static int parseIntOr(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
