/*
 * Gson target of a routing reply; getRoutes hands back an empty list when the reply had no routes.
 */
package com.cynorio.json.osrm;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OsrmRoad {

    @SerializedName("routes")
    private List<Route> routes;

    public List<Route> getRoutes() {
        return routes != null ? routes : new ArrayList<Route>();
    }
}
