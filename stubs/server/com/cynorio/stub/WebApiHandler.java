// Stand-in for the web API: answers the /api/v1/... URLs that the app's requests build, from
// the data file and from its own state (purchases in the store take money from the driver's
// balance and land in the store archive and the money operations). Lists are paged by the
// offset and limit query parameters: {"meta": {"limit", "offset", "total_count"}, "objects": [...]}.
package com.cynorio.stub;

import com.cynorio.json.FinOperation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebApiHandler implements HttpHandler {

    /** The wire format of dates, as the app's DateTypeAdapter reads them. */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final double DEFAULT_CITY_RADIUS_KM = 50;

    private final WebApiData data;
    private final int dispatchPort;
    private final int pageSize;
    private final Map<String, DriverAccount> accounts = new HashMap<>();
    private volatile String webServer = "localhost:" + WebApiServer.DEFAULT_PORT;

    /** What the server remembers of a driver: the balance and the purchases. */
    private static class DriverAccount {
        double balance;
        final List<JsonObject> storeArchive = new ArrayList<>();
        final List<JsonObject> finOperations = new ArrayList<>();
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public WebApiHandler(WebApiData data, int dispatchPort) {
        this.data = data;
        this.dispatchPort = dispatchPort;
        this.pageSize = Math.max(1, data.integer("page_size", 20));
    }

    /** host:port of this server, as the app config hands it to the app. */
    void setWebServer(String webServer) {
        this.webServer = webServer;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                throw new HttpError(405, "Only GET");
            }
            List<String> path = new ArrayList<>();
            for (String part : exchange.getRequestURI().getPath().split("/")) {
                if (!part.isEmpty()) {
                    path.add(part);
                }
            }
            // api, v1, ...
            List<String> route = path.subList(Math.min(2, path.size()), path.size());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonElement answer = route(route, query);
            WebApiServer.sendJson(exchange, 200, GSON.toJson(answer));
        } catch (HttpError e) {
            WebApiServer.sendJson(exchange, e.status, GSON.toJson(error(e.getMessage())));
        } catch (RuntimeException e) {
            WebApiServer.sendJson(exchange, 500, GSON.toJson(error(e.toString())));
        }
    }

    private JsonElement route(List<String> route, Map<String, String> query) throws HttpError {
        int size = route.size();
        String first = size > 0 ? route.get(0) : "";

        if ("cities".equals(first)) {
            if (size == 1) {
                return cities();
            }
            if (size == 3 && "companies".equals(route.get(2))) {
                return companiesOfCity(parseId(route.get(1)));
            }
        } else if ("companies".equals(first)) {
            if (size == 1) {
                return companiesNear(query);
            }
            if (size == 3 && "config".equals(route.get(2))) {
                return appConfig(parseId(route.get(1)));
            }
        } else if ("drivers".equals(first) && size >= 3) {
            String callSign = route.get(1);
            String call = join(route.subList(2, size));
            switch (call) {
                case "info":
                    return driverInfo(callSign);
                case "archive":
                    return page(data.array("archive"), query);
                case "fin_operations":
                    return page(finOperations(callSign), query);
                case "rating":
                    return page(data.array("rating"), query);
                case "drivers_ratings":
                    return page(driversRatings(callSign), query);
                case "newsletters":
                    return page(data.array("newsletters"), query);
                case "store/items":
                    return page(data.array("store_items"), query);
                case "store/item/buy":
                    return buy(callSign, query);
                case "store/archive":
                    return page(storeArchive(callSign), query);
                case "location":
                    return location(callSign);
                case "drivers/locations":
                    return driversLocations(callSign);
                case "drivers/states":
                    return driversStates(callSign);
                default:
                    break;
            }
        }
        throw new HttpError(404, "Not found");
    }

    // Cities and companies

    private JsonArray cities() {
        JsonArray result = new JsonArray();
        for (JsonElement city : data.array("cities")) {
            result.add(idName(city.getAsJsonObject()));
        }
        return result;
    }

    private JsonObject companiesOfCity(int cityId) throws HttpError {
        JsonObject city = findById(data.array("cities"), cityId);
        if (city == null) {
            throw new HttpError(404, "No city " + cityId);
        }
        return companiesBatch(city);
    }

    private JsonObject companiesNear(Map<String, String> query) throws HttpError {
        double lat = parseDouble(query.get("lat"));
        double lng = parseDouble(query.get("lng"));

        JsonObject nearest = null;
        double nearestKm = Double.MAX_VALUE;
        for (JsonElement element : data.array("cities")) {
            JsonObject city = element.getAsJsonObject();
            if (!city.has("lat") || !city.has("lng")) {
                continue;
            }
            double km = OsrmRouteHandler.distanceMeters(lat, lng,
                    city.get("lat").getAsDouble(), city.get("lng").getAsDouble()) / 1000.0;
            double radius = city.has("radius_km") ? city.get("radius_km").getAsDouble() : DEFAULT_CITY_RADIUS_KM;
            if (km <= radius && km < nearestKm) {
                nearest = city;
                nearestKm = km;
            }
        }
        if (nearest == null) {
            JsonObject batch = new JsonObject();
            batch.add("city", null);
            batch.add("companies", new JsonArray());
            return batch;
        }
        return companiesBatch(nearest);
    }

    private JsonObject companiesBatch(JsonObject city) {
        int cityId = city.get("id").getAsInt();
        JsonArray companies = new JsonArray();
        for (JsonElement element : data.array("companies")) {
            JsonObject company = element.getAsJsonObject();
            if (company.has("city_id") && company.get("city_id").getAsInt() == cityId) {
                companies.add(idName(company));
            }
        }
        JsonObject batch = new JsonObject();
        batch.add("city", idName(city));
        batch.add("companies", companies);
        return batch;
    }

    private JsonObject appConfig(int companyId) throws HttpError {
        if (findById(data.array("companies"), companyId) == null) {
            throw new HttpError(404, "No company " + companyId);
        }
        JsonObject config = data.object("app_config");
        if (!config.has("server")) {
            config.addProperty("server", "localhost");
        }
        config.addProperty("port", dispatchPort);
        config.addProperty("web_server", webServer);
        return config;
    }

    // The driver

    private JsonObject driverInfo(String callSign) {
        JsonObject driver = driver(callSign);
        JsonObject info = new JsonObject();
        for (String name : new String[]{"name", "phone", "car", "rating", "stats", "earnings"}) {
            if (driver.has(name)) {
                info.add(name, driver.get(name));
            }
        }
        synchronized (accounts) {
            info.addProperty("balance", account(callSign).balance);
        }

        JsonArray ratings = driversRatings(callSign);
        for (int i = 0; i < ratings.size(); i++) {
            if (callSign.equals(ratings.get(i).getAsJsonObject().get("call_sign").getAsString())) {
                info.addProperty("rating_position", i + 1);
                break;
            }
        }
        return info;
    }

    /** The data of one driver: "driver_defaults" with the entry of "drivers" for this call sign over it. */
    private JsonObject driver(String callSign) {
        JsonObject driver = data.object("driver_defaults");
        for (JsonElement element : data.array("drivers")) {
            JsonObject entry = element.getAsJsonObject();
            if (callSign.equals(entry.get("call_sign").getAsString())) {
                for (Map.Entry<String, JsonElement> field : entry.entrySet()) {
                    driver.add(field.getKey(), field.getValue());
                }
            }
        }
        driver.addProperty("call_sign", callSign);
        return driver;
    }

    private DriverAccount account(String callSign) {
        DriverAccount account = accounts.get(callSign);
        if (account == null) {
            account = new DriverAccount();
            JsonObject driver = driver(callSign);
            account.balance = driver.has("balance") ? driver.get("balance").getAsDouble() : 0;
            for (JsonElement item : data.array("store_archive")) {
                account.storeArchive.add(item.getAsJsonObject());
            }
            accounts.put(callSign, account);
        }
        return account;
    }

    private JsonArray finOperations(String callSign) {
        JsonArray result = new JsonArray();
        synchronized (accounts) {
            List<JsonObject> own = account(callSign).finOperations;
            for (int i = own.size() - 1; i >= 0; i--) {
                result.add(own.get(i).deepCopy());
            }
        }
        result.addAll(data.array("fin_operations"));
        return result;
    }

    private JsonArray storeArchive(String callSign) {
        JsonArray result = new JsonArray();
        synchronized (accounts) {
            List<JsonObject> archive = account(callSign).storeArchive;
            for (int i = archive.size() - 1; i >= 0; i--) {
                result.add(archive.get(i).deepCopy());
            }
        }
        return result;
    }

    private JsonObject buy(String callSign, Map<String, String> query) throws HttpError {
        int itemId = parseId(query.get("item_id"));
        JsonObject item = findById(data.array("store_items"), itemId);

        String message;
        if (item == null) {
            message = "No such item";
        } else {
            double price = item.get("price").getAsDouble();
            String now = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
            synchronized (accounts) {
                DriverAccount account = account(callSign);
                if (account.balance < price) {
                    message = "Not enough money to buy " + item.get("name").getAsString();
                } else {
                    account.balance -= price;

                    JsonObject bought = item.deepCopy();
                    bought.addProperty("operation_datetime", now);
                    account.storeArchive.add(bought);

                    JsonObject operation = new JsonObject();
                    operation.addProperty("operation_date", now);
                    operation.addProperty("operation_type", FinOperation.OPERATION_SUB);
                    operation.addProperty("sum", price);
                    operation.addProperty("balance", account.balance);
                    operation.addProperty("comment", "Store: " + item.get("name").getAsString());
                    account.finOperations.add(operation);

                    message = "Bought: " + item.get("name").getAsString();
                }
            }
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("message", message);
        JsonArray objects = new JsonArray();
        objects.add(answer);
        return page(objects, new HashMap<String, String>());
    }

    // Other drivers

    /** Every driver with a rating, this one too, best first. */
    private JsonArray driversRatings(String callSign) {
        List<JsonObject> ratings = new ArrayList<>();
        boolean self = false;
        for (JsonElement element : data.array("drivers")) {
            JsonObject driver = element.getAsJsonObject();
            self |= callSign.equals(driver.get("call_sign").getAsString());
            ratings.add(driverRating(driver));
        }
        if (!self) {
            ratings.add(driverRating(driver(callSign)));
        }
        Collections.sort(ratings, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byRating = Integer.compare(b.get("rating").getAsInt(), a.get("rating").getAsInt());
                return byRating != 0 ? byRating : a.get("call_sign").getAsString().compareTo(b.get("call_sign").getAsString());
            }
        });
        JsonArray result = new JsonArray();
        for (JsonObject rating : ratings) {
            result.add(rating);
        }
        return result;
    }

    private static JsonObject driverRating(JsonObject driver) {
        JsonObject rating = new JsonObject();
        rating.add("call_sign", driver.get("call_sign"));
        rating.addProperty("rating", driver.has("rating") ? driver.get("rating").getAsInt() : 0);
        return rating;
    }

    private JsonObject location(String callSign) {
        JsonObject driver = driver(callSign);
        JsonObject location = new JsonObject();
        if (driver.has("lat") && driver.has("lng")) {
            location.add("lat", driver.get("lat"));
            location.add("lng", driver.get("lng"));
        } else {
            // Not in the data: a point near the default location, the same for the same call sign.
            JsonObject center = data.object("default_location");
            int hash = callSign.hashCode();
            location.addProperty("lat", center.get("lat").getAsDouble() + ((hash & 0xff) - 128) / 20000.0);
            location.addProperty("lng", center.get("lng").getAsDouble() + (((hash >> 8) & 0xff) - 128) / 20000.0);
        }
        return location;
    }

    /** The other drivers and, as one encoded polyline, their locations in the same order. */
    private JsonObject driversLocations(String callSign) {
        JsonArray drivers = new JsonArray();
        List<double[]> points = new ArrayList<>();
        for (JsonElement element : data.array("drivers")) {
            JsonObject driver = element.getAsJsonObject();
            if (callSign.equals(driver.get("call_sign").getAsString()) || !driver.has("lat") || !driver.has("lng")) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.add("call_sign", driver.get("call_sign"));
            entry.addProperty("free", driver.has("free") && driver.get("free").getAsBoolean());
            drivers.add(entry);
            points.add(new double[]{driver.get("lat").getAsDouble(), driver.get("lng").getAsDouble()});
        }
        JsonObject result = new JsonObject();
        result.add("drivers", drivers);
        result.addProperty("locations", OsrmRouteHandler.encodePolyline(points));
        return result;
    }

    private JsonArray driversStates(String callSign) {
        JsonArray states = new JsonArray();
        for (JsonElement element : data.array("drivers")) {
            JsonObject driver = element.getAsJsonObject();
            String otherCallSign = driver.get("call_sign").getAsString();
            if (callSign.equals(otherCallSign) || !otherCallSign.matches("\\d+")) {
                continue;
            }
            JsonObject state = new JsonObject();
            state.addProperty("callSign", Integer.parseInt(otherCallSign));
            state.addProperty("state", driver.has("state") ? driver.get("state").getAsInt() : 0);
            states.add(state);
        }
        return states;
    }

    // Helpers

    private JsonObject page(JsonArray all, Map<String, String> query) throws HttpError {
        int offset = query.containsKey("offset") ? parseId(query.get("offset")) : 0;
        int limit = query.containsKey("limit") ? Math.max(1, parseId(query.get("limit"))) : pageSize;

        JsonArray objects = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            objects.add(all.get(i));
        }

        JsonObject meta = new JsonObject();
        meta.addProperty("limit", limit);
        meta.addProperty("offset", offset);
        meta.addProperty("total_count", all.size());

        JsonObject page = new JsonObject();
        page.add("meta", meta);
        page.add("objects", objects);
        return page;
    }

    private static JsonObject findById(JsonArray array, int id) {
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("id") && object.get("id").getAsInt() == id) {
                return object;
            }
        }
        return null;
    }

    private static JsonObject idName(JsonObject object) {
        JsonObject result = new JsonObject();
        result.add("id", object.get("id"));
        result.add("name", object.get("name"));
        return result;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.add("error", new JsonPrimitive(message));
        return error;
    }

    private static String join(List<String> parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(part);
        }
        return builder.toString();
    }

    private static int parseId(String value) throws HttpError {
        try {
            int id = Integer.parseInt(value);
            if (id < 0) {
                throw new HttpError(400, "Negative number: " + value);
            }
            return id;
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Not a number: " + value);
        }
    }

    private static double parseDouble(String value) throws HttpError {
        try {
            return Double.parseDouble(value);
        } catch (NullPointerException | NumberFormatException e) {
            throw new HttpError(400, "Not a number: " + value);
        }
    }

    static int parseInt(String value, int defaultValue) {
        try {
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query;
    }
}
