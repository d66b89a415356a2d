// Stand-in for osmbonuspack's Road: a computed route, its length, duration and points.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class Road {
    /** Length in kilometres. */
    public double mLength;
    /** Duration in seconds. */
    public double mDuration;
    /** The points of the route. */
    public List<GeoPoint> mRouteHigh = new ArrayList<>();
}
