/*
 * Builds a driving route from a device location to an order's coordinates by querying an OSRM
 * route service and turning the first returned route into an osmdroid Road. getUrl checks its
 * inputs and returns an empty string when they are unusable, and request then answers null without
 * any network call; a null HTTP body or an empty route list also yields null. equals and hashCode
 * combine the base class's result with location and order, so two requests for the same pair
 * compare equal. getCacheTime reports two minutes.
 */
package com.cynorio.http.request;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.json.osrm.OsrmRoad;
import com.cynorio.json.osrm.Route;

import java.util.Locale;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.utils.PolylineEncoder;

public class RoadToClientRequest extends HttpRequest<Road> {

    /**
     * 2 * 60 * 1000 = 120000, which is two minutes when read as milliseconds.
     */
    private static final int CACHE_TIME = 2 * 60 * 1000;
    private final Location location;
    private final Order order;

    public RoadToClientRequest(App app, Location location, Order order) {
        super(app);
        this.location = location;
        this.order = order;
    }

    @Override
    public Road request() throws Exception {

        // Пересторить маршрут до клиента.
        String url = getUrl();
        // An empty URL means location or order was missing or invalid, so no request is sent.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String response = client.get(url);
        if (response == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        OsrmRoad osrmRoad = gson.fromJson(response, OsrmRoad.class);

        Road road = new Road();
        // OSRM found no path, so null is returned rather than an empty Road with zero length.
        if (osrmRoad.getRoutes().isEmpty()) {
            return null;
        }

        // Обновить данные маршрута.
        Route route = osrmRoad.getRoutes().get(0);
        road.mDuration = route.getDuration();
        // Duration is copied as is; distance is divided by 1000.0, so 2500 becomes 2.5, turning
        // OSRM's metres into kilometres.
        road.mLength = route.getDistance() / 1000.0;


        // Обновить точки маршрута.
        String geometry = route.getGeometry();

        // Precision 10 selects the five-decimal polyline encoding; false means the points carry no
        // altitude.
        road.mRouteHigh = PolylineEncoder.decode(geometry, 10, false);
        return road;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RoadToClientRequest that = (RoadToClientRequest) o;

        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        return order != null ? order.equals(that.order) : that.order == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (order != null ? order.hashCode() : 0);
        return result;
    }

    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }

    @Override
    public String getUrl() {
        // Both order coordinates must be strictly greater than zero; !(x > 0) also rejects NaN, so
        // a zero or negative latitude or longitude gives no route.
        if (location == null || order == null || !(order.lat > 0) || !(order.lng > 0)) {
            return "";
        }

        // OSRM expects longitude before latitude in each point; Locale.US keeps a dot as the
        // decimal separator, and %f writes six decimals, e.g. 37.5 becomes 37.500000.
        return String.format(Locale.US,
                app.getString(R.string.osrm_internal_url) + "route/v1/driving/%f,%f;%f,%f",
                location.getLongitude(), location.getLatitude(),
                order.lng, order.lat
        );
    }
}
