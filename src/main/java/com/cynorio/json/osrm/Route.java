/*
 * One route of a routing reply as Gson reads it: its geometry string and its distance and duration
 * numbers, exposed read-only through getters.
 */
package com.cynorio.json.osrm;

import com.google.gson.annotations.SerializedName;

public class Route {

    @SerializedName("geometry")
    private String geometry;

    @SerializedName("distance")
    private double distance;

    @SerializedName("duration")
    private double duration;

    public String getGeometry() {
        return geometry;
    }

    public double getDistance() {
        return distance;
    }

    public double getDuration() {
        return duration;
    }
}
