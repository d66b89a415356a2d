/*
 * Asks an OSRM routing server for a driving route from the order's pickup point through its
 * destinations. The server's base URL comes from the string resources. The first route's geometry
 * is decoded into map points with the same PolylineEncoder arguments that DriversLocationsRequest
 * uses.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.db.Order;
import com.cynorio.json.osrm.OsrmRoad;

import java.util.List;
import java.util.Locale;

import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.util.GeoPoint;

public class OrderPathRequest extends HttpRequest<List<GeoPoint>> {

    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes.
     */
    private static final int CACHE_TIME = 2 * 60 * 1000;
    private final Order order;

    public OrderPathRequest(App app, Order order) {
        super(app);
        this.order = order;
    }

    @Override
    public List<GeoPoint> request() throws Exception {

        // Route from the client's address through the destinations.
        String url = getUrl();
        // getUrl returns an empty string when there is no order or fewer than two usable points,
        // and then no request is made.
        if (url.isEmpty()) {
            return null;
        }

        String response = client.get(url);
        if (response == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        OsrmRoad osrmRoad = gson.fromJson(response, OsrmRoad.class);
        if (osrmRoad == null || osrmRoad.getRoutes().isEmpty()) {
            return null;
        }

        String geometry = osrmRoad.getRoutes().get(0).getGeometry();
        if (geometry == null) {
            return null;
        }
        return PolylineEncoder.decode(geometry, 10, false);
    }

    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }

    @Override
    public String getUrl() {
        if (order == null) {
            return "";
        }

        StringBuilder coordinates = new StringBuilder();
        int count = appendPoint(coordinates, 0, order.lat, order.lng);

        // The loaded destinations field wins; only when it is null does the code call
        // destinations() to get them.
        List<Address> destinations = order.destinations != null ? order.destinations : order.destinations();
        if (destinations != null) {
            for (Address address : destinations) {
                count = appendPoint(coordinates, count, address.lat, address.lng);
            }
        }

        if (count < 2) {
            return "";
        }
        return app.getString(R.string.osrm_internal_url) + "route/v1/driving/" + coordinates;
    }

    /**
     * Skips a point whose latitude or longitude is exactly 0 and writes lng,lat as OSRM expects.
     * For example, pickup 55.75,37.62 followed by a stop at 55.80,37.50 gives
     * 37.620000,55.750000;37.500000,55.800000 and a count of 2.
     */
    private static int appendPoint(StringBuilder coordinates, int count, double lat, double lng) {
        if (lat == 0 || lng == 0) {
            return count;
        }
        if (count > 0) {
            coordinates.append(';');
        }
        coordinates.append(String.format(Locale.US, "%f,%f", lng, lat));
        return count + 1;
    }
}
