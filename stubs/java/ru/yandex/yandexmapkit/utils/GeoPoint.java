// Stand-in for the old Yandex MapKit's GeoPoint: a latitude and longitude in degrees.
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {
    private final double mLat;
    private final double mLon;

    public GeoPoint(double lat, double lon) {
        mLat = lat;
        mLon = lon;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }
}
