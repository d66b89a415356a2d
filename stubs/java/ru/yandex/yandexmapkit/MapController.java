// Stand-in for the old Yandex MapKit's MapController: keeps the map's center and zoom, its
// overlays (through the OverlayManager) and projects points to the view (Web Mercator, 256-pixel tiles).
package ru.yandex.yandexmapkit;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {
    private static final double TILE_SIZE = 256;
    private static final float MIN_ZOOM = 1;
    private static final float MAX_ZOOM = 17;

    private final MapView mMapView;
    private final OverlayManager mOverlayManager;
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private float mZoom = 10;

    MapController(MapView mapView) {
        mMapView = mapView;
        mOverlayManager = new OverlayManager(this);
    }

    public MapView getMapView() {
        return mMapView;
    }

    public OverlayManager getOverlayManager() {
        return mOverlayManager;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public void setPositionNoAnimationTo(GeoPoint center) {
        mCenter = center;
        notifyMapChanged();
    }

    /**
     * Moves the map at once without any animation in this stub, while the library's animated call
     * moves the map gradually.
     */
    public void setPositionAnimationTo(GeoPoint center) {
        setPositionNoAnimationTo(center);
    }

    public void setPositionAnimationTo(GeoPoint center, float zoom) {
        mZoom = clampZoom(zoom);
        setPositionNoAnimationTo(center);
    }

    public float getZoomCurrent() {
        return mZoom;
    }

    public void setZoomCurrent(float zoom) {
        mZoom = clampZoom(zoom);
        notifyMapChanged();
    }

    public void zoomIn() {
        setZoomCurrent(mZoom + 1);
    }

    public void zoomOut() {
        setZoomCurrent(mZoom - 1);
    }

    // The largest whole zoom at which spans of latitude and longitude (degrees) fit in the view.
    public void setZoomToSpan(double latSpan, double lonSpan) {
        double width = mMapView.getWidth() > 0 ? mMapView.getWidth() : TILE_SIZE;
        double height = mMapView.getHeight() > 0 ? mMapView.getHeight() : TILE_SIZE;
        double zoom = MAX_ZOOM;
        if (lonSpan > 0) {
            zoom = Math.min(zoom, log2(width * 360 / (TILE_SIZE * lonSpan)));
        }
        if (latSpan > 0) {
            zoom = Math.min(zoom, log2(height * 180 / (TILE_SIZE * latSpan)));
        }
        setZoomCurrent((float) Math.floor(zoom));
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        double[] p = project(point);
        double[] c = project(mCenter);
        return new ScreenPoint((float) (p[0] - c[0] + mMapView.getWidth() / 2.0),
                (float) (p[1] - c[1] + mMapView.getHeight() / 2.0));
    }

    public void notifyMapChanged() {
        mMapView.postInvalidate();
    }

    private double[] project(GeoPoint point) {
        double size = worldSize();
        double sinLat = Math.sin(Math.toRadians(point.getLat()));
        sinLat = Math.max(-0.9999, Math.min(0.9999, sinLat));
        double x = (point.getLon() + 180) / 360 * size;
        double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, mZoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
