/*
 * Engine-neutral map API over which callers add markers, zoom, center and draw routes. The
 * subclasses shown build their engine objects in createView, so it must run before getView,
 * addOverlays and the other calls, and addOverlays must run before markers or routes are added.
 * Span zoom, my-location, routes and cache clearing default to doing nothing. A subclass reports
 * balloon taps through onBalloonItemClick, which passes them to the one registered listener.
 */
package com.cynorio.ui.fragment.map;

import android.content.Context;
import android.location.Location;
import android.view.View;

import java.util.List;

public abstract class Map {
    private Context mContext;
    /**
     * Holds at most one listener; setBalloonItemClickListener replaces any earlier one.
     */
    private BalloonItemClickListener mBalloonItemClickListener;

    public Map(Context context) {
        mContext = context;
    }

    public abstract View getView();

    public abstract View createView();

    public abstract void addOverlays();

    public abstract void addOverlayItem(Item item);

    public abstract void clearOverlayItems();

    public abstract void scrollToLocation(Location location);

    public void setZoomToSpanAllItems() {

    }

    public abstract int getZoomLevel();

    public abstract void setZoomLevel(int zoom);

    public abstract Point getCenter();

    public abstract void setCenter(Point center);

    public void setEnabledMyLocation(boolean enable) {

    }

    public void buildRoute(List<Point> points) {

    }

    public void clearCache() {

    }

    public Context getContext() {
        return mContext;
    }

    public abstract void zoomIn();

    public abstract void zoomOut();

    public abstract void findMe();

    public void setBalloonItemClickListener(BalloonItemClickListener balloonItemClickListener) {
        mBalloonItemClickListener = balloonItemClickListener;
    }

    public void onBalloonItemClick(Item item) {
        // If no listener is set, the tap is silently dropped.
        if (mBalloonItemClickListener != null) {
            mBalloonItemClickListener.onBalloonClick(item);
        }
    }
}
