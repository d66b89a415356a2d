package com.cynorio.location;

import android.location.Location;

import java.util.Locale;

/**
 * A copy of a fix that the taximeter keeps and may correct (speed, time).
 */
public class GPSLocation extends Location {

    public GPSLocation(Location location) {
        super(location);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "GPSLocation[%s %.6f,%.6f acc=%.1f speed=%.1f time=%d]",
                getProvider(), getLatitude(), getLongitude(), getAccuracy(), getSpeed(), getTime());
    }
}
