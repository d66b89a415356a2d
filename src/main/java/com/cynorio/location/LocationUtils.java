/*
 * Static location helpers: a permission check, a GPS-enabled check, and the distance, time and
 * speed between two fixes. getSpeed builds on getTime and getDistance, and getDistance on the
 * great-circle formula of distanceBetween.
 */
package com.cynorio.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class LocationUtils {

    private static final String TAG = LocationUtils.class.getSimpleName();

    /**
     * Mean Earth radius; every distance scales linearly with it.
     */
    private static final double EARTH_RADIUS = 6371008.8; // in meters

    public static boolean hasLocationPermission(Context context) {
        // Only fine location counts; coarse permission alone gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGpsEnabled(Context context) {
        android.location.LocationManager locationManager =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        try {
            return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Log.w(TAG, "isGpsEnabled", e);
            return false;
        }
    }

    /**
     * Great-circle distance in meters.
     */
    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double deltaPhi = Math.toRadians(lat2 - lat1);
        double deltaLambda = Math.toRadians(lng2 - lng1);
        // Haversine term: for two points 0.001 degree of latitude apart on one meridian, the
        // result below comes to about 111 m.
        double a = Math.sin(deltaPhi / 2) * Math.sin(deltaPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(deltaLambda / 2) * Math.sin(deltaLambda / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Meters between two fixes; 0 if one is missing.
     */
    public static float getDistance(Location location, Location previous) {
        if (location == null || previous == null) {
            return 0;
        }
        // previous is passed as the first point; swapping the points does not change the distance.
        return (float) distanceBetween(previous.getLatitude(), previous.getLongitude(),
                location.getLatitude(), location.getLongitude());
    }

    /**
     * Seconds between two fixes; 0 if one is missing or they go back in time.
     */
    public static float getTime(Location location, Location previous) {
        if (location == null || previous == null) {
            return 0;
        }
        long millis = location.getTime() - previous.getTime();
        // Example: fixes 2500 ms apart give 2.5 s; equal or reversed times give 0.
        return millis > 0 ? millis / 1000F : 0;
    }

    /**
     * Meters per second between two fixes; 0 if no time passed.
     */
    public static float getSpeed(Location location, Location previous) {
        float time = getTime(location, previous);
        // Example: 50 m over 2.5 s gives 20 m/s; zero time skips the division and returns 0.
        return time > 0 ? getDistance(location, previous) / time : 0;
    }
}
