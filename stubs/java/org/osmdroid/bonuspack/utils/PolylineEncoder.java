// Stand-in for osmbonuspack's PolylineEncoder: decodes an encoded polyline (Google's polyline
// algorithm) into points.
package org.osmdroid.bonuspack.utils;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class PolylineEncoder {

    /**
     * @param encoded   the encoded polyline
     * @param precision a coordinate is its decoded integer * precision / 1E6: 10 for 5-digit
     *                  polylines (Google, OSRM "polyline"), 1 for 6-digit ones
     * @param altitude  whether each point carries a third value, the altitude in centimetres
     */
    public static ArrayList<GeoPoint> decode(String encoded, int precision, boolean altitude) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        double factor = precision / 1E6;
        int[] index = {0};
        long lat = 0;
        long lng = 0;
        long alt = 0;
        while (index[0] < encoded.length()) {
            lat += nextValue(encoded, index);
            lng += nextValue(encoded, index);
            if (altitude) {
                alt += nextValue(encoded, index);
                points.add(new GeoPoint(lat * factor, lng * factor, alt / 100.0));
            } else {
                points.add(new GeoPoint(lat * factor, lng * factor));
            }
        }
        return points;
    }

    // Reads one value: 5-bit chunks (least significant first) offset by 63, a chunk with 0x20 set
    // is followed by another; the lowest bit of the result is the sign (zig-zag).
    private static long nextValue(String encoded, int[] index) {
        long result = 0;
        int shift = 0;
        int chunk;
        do {
            if (index[0] >= encoded.length()) {
                throw new IllegalArgumentException("Truncated polyline");
            }
            chunk = encoded.charAt(index[0]++) - 63;
            result |= (long) (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        return (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
    }
}
