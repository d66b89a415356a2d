/*
 * Holds a driver's call sign and free flag from JSON. location is transient, so Gson skips it and
 * it must be set separately.
 */
package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

import org.osmdroid.util.GeoPoint;

public class DriverLocation {
    @SerializedName("call_sign")
    public String callSign;

    @SerializedName("free")
    public boolean free;

    public transient GeoPoint location;

}
