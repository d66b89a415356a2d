/*
 * Holds a list of drivers and their locations as one encoded string, under the JSON keys drivers
 * and locations.
 */
package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DriversLocations {
    @SerializedName("drivers")
    public List<DriverLocation> drivers;

    @SerializedName("locations")
    public String encodedLocations;
}
