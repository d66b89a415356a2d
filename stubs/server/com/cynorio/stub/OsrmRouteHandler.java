// Stand-in for the routing server (OSRM HTTP API v5, route service):
// GET /route/v1/driving/lng,lat;lng,lat[;...] answers a straight-line route through the
// points given: distance by haversine (meters), duration at a fixed speed (seconds), and the
// geometry as an encoded polyline (precision 5) of the points, as OSRM answers
// {"code": "Ok", "routes": [{"geometry", "distance", "duration", "legs"}], "waypoints": [...]}.
package com.cynorio.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OsrmRouteHandler implements HttpHandler {

    public static final String PATH = "/route/v1/driving/";
    /** The speed of the straight-line routes, km/h. */
    public static final double SPEED_KMH = 30;

    private static final double EARTH_RADIUS_METERS = 6371008.8;
    private static final Gson GSON = new Gson();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Only the path is read, so query options such as geometries, overview, alternatives or
        // steps are ignored, unlike OSRM, which honours them; every answer here carries one route
        // with a polyline of all the points and empty steps.
        String path = exchange.getRequestURI().getPath();
        String coordinates = path.startsWith(PATH) ? path.substring(PATH.length()) : "";
        if (coordinates.endsWith(".json")) {
            coordinates = coordinates.substring(0, coordinates.length() - ".json".length());
        }

        List<double[]> points = new ArrayList<>(); // lat, lng
        try {
            for (String point : coordinates.split(";")) {
                String[] lngLat = point.split(",");
                if (lngLat.length != 2) {
                    throw new NumberFormatException(point);
                }
                double lng = Double.parseDouble(lngLat[0]);
                double lat = Double.parseDouble(lngLat[1]);
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                    throw new NumberFormatException(point);
                }
                points.add(new double[]{lat, lng});
            }
        } catch (NumberFormatException e) {
            sendError(exchange, "InvalidQuery", "Query string malformed close to " + e.getMessage());
            return;
        }
        if (points.size() < 2) {
            sendError(exchange, "InvalidQuery", "Number of coordinates needs to be at least two");
            return;
        }

        JsonArray legs = new JsonArray();
        double distance = 0;
        for (int i = 1; i < points.size(); i++) {
            double legDistance = distanceMeters(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
            JsonObject leg = new JsonObject();
            leg.addProperty("distance", round(legDistance));
            leg.addProperty("duration", round(duration(legDistance)));
            leg.addProperty("summary", "");
            leg.add("steps", new JsonArray());
            legs.add(leg);
            distance += legDistance;
        }

        JsonObject route = new JsonObject();
        route.addProperty("geometry", encodePolyline(points));
        route.addProperty("distance", round(distance));
        route.addProperty("duration", round(duration(distance)));
        route.addProperty("weight", round(duration(distance)));
        route.addProperty("weight_name", "duration");
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);

        JsonArray waypoints = new JsonArray();
        for (double[] point : points) {
            JsonArray location = new JsonArray();
            location.add(point[1]);
            location.add(point[0]);
            // Each waypoint keeps the coordinates as sent and an empty name, whereas OSRM snaps it
            // to the nearest road and adds the street name, the snapping distance and a hint.
            JsonObject waypoint = new JsonObject();
            waypoint.addProperty("name", "");
            waypoint.add("location", location);
            waypoints.add(waypoint);
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("code", "Ok");
        answer.add("routes", routes);
        answer.add("waypoints", waypoints);
        WebApiServer.sendJson(exchange, 200, GSON.toJson(answer));
    }

    private static void sendError(HttpExchange exchange, String code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        WebApiServer.sendJson(exchange, 400, GSON.toJson(answer));
    }

    private static double duration(double meters) {
        return meters / (SPEED_KMH / 3.6);
    }

    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /** Great-circle distance in meters (haversine). */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The encoded polyline algorithm, precision 5, of points given as {lat, lng}. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder result = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(result, lat - lastLat);
            encodeValue(result, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    private static void encodeValue(StringBuilder result, long value) {
        long shifted = value < 0 ? ~(value << 1) : value << 1;
        while (shifted >= 0x20) {
            result.append((char) ((0x20 | (shifted & 0x1f)) + 63));
            shifted >>= 5;
        }
        result.append((char) (shifted + 63));
    }
}
