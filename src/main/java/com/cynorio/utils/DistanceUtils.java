/*
 * Converts metres to and from kilometres and gives the straight-line distance in metres from a
 * location to an address, or 0 when either is null or the address sits at exactly 0,0.
 */
package com.cynorio.utils;

import android.location.Location;

import com.cynorio.db.Address;

public class DistanceUtils {

    public static double mToKm(double m) {
        return m / 1000;
    }

    public static double kmToM(double km) {
        return km * 1000;
    }

    public static double getDistance(Location location, Address toAddress) {
        if (location != null) {
            if (toAddress != null) {
                if (toAddress.lat!=0 || toAddress.lng!=0) {
                    // The provider name is left empty because this Location only carries the
                    // target coordinates.
                    Location locationTo = new Location("");

                    locationTo.setLatitude(toAddress.lat);
                    locationTo.setLongitude(toAddress.lng);

                    return location.distanceTo(locationTo);
                }
            }
        }

        return 0;
    }
}
