/*
 * Draws a polyline through a list of geographic points on a map overlay. setPoints stores the list
 * and makes one overlay item anchored at its first point. prepareDraw hands that single item to
 * the map only when there are at least two points. PathOverlayIRender then draws the whole line
 * from the same list, which it reads back through getGeoPoints.
 */
package ru.yandex.path;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class PathOverlay extends Overlay {

    private Drawable mDrawable;
    private List<GeoPoint> mGeoPoints = new ArrayList<GeoPoint>();
    private OverlayItem mOverlayItem;


    public PathOverlay(MapController mapController) {
        super(mapController);
        // The renderer keeps a reference to this overlay and reads the current point list every
        // time it draws.
        setIRender(new PathOverlayIRender(this));
    }


    public List<GeoPoint> getGeoPoints() {
        return mGeoPoints;
    }

    /**
     * The list is kept as given, not copied, so later changes to it show up in the drawn line; an
     * empty list leaves the earlier item in place, but prepareDraw then returns nothing.
     */
    public void setPoints(List<GeoPoint> points) {
        mGeoPoints = points;
        clearOverlayItems();
        if(points.size() > 0) {
            mOverlayItem = new OverlayItem(mGeoPoints.get(0), mDrawable);
        }
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }

    @Override
    public List<OverlayItem> prepareDraw() {
        // A single item is enough to make the renderer draw the whole path
        ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
        // With zero or one point there is no segment to draw, so an empty list is returned and
        // draw is never called.
        if (mGeoPoints.size() > 1){
            overlayItems.add(mOverlayItem);
        }
        return overlayItems;
    }
}
