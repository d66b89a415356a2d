/*
 * Immutable latitude and longitude pair with value equality and a parcel form. equals compares
 * both coordinates bit-wise through Double.compare, and hashCode is built from the same bit
 * patterns, so the two agree. writeToParcel writes latitude then longitude, and the Parcel
 * constructor reads them back in that order through CREATOR.
 */
package com.cynorio.ui.fragment.map;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A geographic point (latitude, longitude in degrees), independent of the map engine.
 */
public class Point implements Parcelable {

    private final double mLat;
    private final double mLng;

    public Point(double lat, double lng) {
        mLat = lat;
        mLng = lng;
    }

    /**
     * The reads must follow the order writeToParcel writes; swapping them would swap latitude and
     * longitude on every round trip.
     */
    protected Point(Parcel in) {
        mLat = in.readDouble();
        mLng = in.readDouble();
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Point)) return false;

        Point point = (Point) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
        // bit patterns hashCode uses.
        return Double.compare(point.mLat, mLat) == 0 && Double.compare(point.mLng, mLng) == 0;
    }

    @Override
    public int hashCode() {
        // Each coordinate's 64-bit pattern is folded to 32 bits by XOR-ing its halves, then
        // combined with the usual 31 multiplier.
        long temp = Double.doubleToLongBits(mLat);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLat);
        dest.writeDouble(mLng);
    }

    public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
        @Override
        public Point createFromParcel(Parcel source) {
            return new Point(source);
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };
}
