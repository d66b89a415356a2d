/*
 * Keeps the five most recent location fixes, newest at index 0, and averages the speeds they
 * report over a recent time window. Each add shifts the older fixes back one slot and drops the
 * oldest.
 */
package com.cynorio.taximeter;

import android.location.Location;

import com.cynorio.utils.TimeUtils;

class LocationBuffer {
    private static final int SIZE = 5;

    private Location[] mLocations = new Location[SIZE];

    public LocationBuffer() {
    }

    public void add(Location location) {
        System.arraycopy(mLocations, 0, mLocations, 1, SIZE - 1);
        mLocations[0] = location;
    }

    public int speed() {
        long currentTime = System.currentTimeMillis();
        // SIZE also sets the window length, so only fixes stamped within the last five seconds
        // count.
        return speed(currentTime - TimeUtils.secondsToMilliseconds(SIZE), currentTime);
    }

    public int speed(long timeBegin, long timeEnd) {
        int speed = 0;
        int speedCount = 0;
        double speedSum = 0;

        for (Location location : mLocations) {
            if (location != null) {
                if ((location.getTime() >= timeBegin) && (location.getTime() <= timeEnd)) {
                    speedCount++;
                    speedSum += location.getSpeed();
                }
            }
        }

        if (speedCount > 0) {
            // The mean speed is truncated to an int: 3.0, 4.0 and 6.0 average 4.33 and give 4.
            // With no fix in the window the result is 0.
            speed = (int) (speedSum / speedCount);
        }
        return speed;
    }

    public void clear() {
        mLocations = new Location[SIZE];
    }
}
