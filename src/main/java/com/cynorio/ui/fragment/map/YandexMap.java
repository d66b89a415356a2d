/*
 * Implements Map on the Yandex MapKit. createView builds the MapView, keeps its controller and
 * overlay manager, works out a 48dp pin height in pixels and sets zoom 16. addOverlays then adds
 * one Overlay for markers and a PathOverlay for routes. Each marker is an OverlayItem with a
 * balloon whose listener is this object. Because the original Item is not kept, onBalloonViewClick
 * rebuilds an Item from the balloon before passing it to onBalloonItemClick. Span zoom and findMe
 * also read the SDK's own my-location overlay.
 */
package com.cynorio.ui.fragment.map;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.path.PathOverlay;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexMap extends Map implements OnBalloonListener {
    private MapView mMapView;
    private MapController mMapController;
    private OverlayManager mOverlayManager;
    private Overlay mOverlay;
    private PathOverlay mPathOverlay;
    /**
     * The pin height in pixels, set in createView; addOverlayItem offsets each marker by a third
     * of it.
     */
    private float mPinHeight;

    public YandexMap(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return mMapView;
    }

    @Override
    public void addOverlays() {
        mOverlay = new Overlay(mMapController);
        mOverlayManager.addOverlay(mOverlay);

        mPathOverlay = new PathOverlay(mMapController);
        mOverlayManager.addOverlay(mPathOverlay);
    }

    @Override
    public void addOverlayItem(Item item) {
        GeoPoint geoPoint = new GeoPoint(item.getPoint().getLat(), item.getPoint().getLng());
        final OverlayItem overlayItem = new OverlayItem(geoPoint, item.getDrawable());

        // The balloon is placed at the marker's own point, and this object becomes its listener so
        // taps reach onBalloonViewClick.
        BalloonItem balloon = new BalloonItem(getContext(), overlayItem.getGeoPoint());
        balloon.setText(item.getTitle());
        balloon.setVisible(true);
        overlayItem.setBalloonItem(balloon);
        // For example, at a density of 2.0, 48dp is 96 px, so the offset is 32 px; the int cast
        // drops any fraction.
        overlayItem.setOffsetY((int) (mPinHeight / 3));
        balloon.setOnBalloonListener(this);

        mOverlay.addOverlayItem(overlayItem);
    }

    @Override
    public void scrollToLocation(Location location) {
        if (location != null) {
            // Moves the map without animation, and a null location is ignored.
            mMapController.setPositionNoAnimationTo(new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public void clearOverlayItems() {
        // Clears only the marker overlay; the path overlay and its route stay as they are.
        mOverlay.clearOverlayItems();
    }

    @Override
    public View createView() {
        mMapView = new MapView(getContext(), "YOUR_YANDEX_MAPKIT_API_KEY");
        mMapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMapController = mMapView.getMapController();
        mOverlayManager = mMapController.getOverlayManager();
        // This must be set before any addOverlayItem call, because the marker offset is derived
        // from it.
        mPinHeight = Utils.dipToPixels(getContext().getResources(), 48);
        // The starting zoom is 16, the same level findMe animates to.
        setZoomLevel(16);
        return mMapView;
    }

    @Override
    public void setZoomToSpanAllItems() {
        List<OverlayItem> overlayItems = mOverlay.getOverlayItems();
        if (overlayItems.size() > 0) {
            // Float.MAX_VALUE serves as the starting extreme. -Float.MAX_VALUE is the matching
            // lowest start, whereas Float.MIN_VALUE would be the smallest positive float.
            double minLat = Float.MAX_VALUE;
            double maxLat = -Float.MAX_VALUE;
            double minLon = Float.MAX_VALUE;
            double maxLon = -Float.MAX_VALUE;

            for (OverlayItem overlayItem : overlayItems) {
                GeoPoint geoPoint = overlayItem.getGeoPoint();
                double lat = geoPoint.getLat();
                double lon = geoPoint.getLon();

                maxLat = Math.max(lat, maxLat);
                minLat = Math.min(lat, minLat);
                maxLon = Math.max(lon, maxLon);
                minLon = Math.min(lon, minLon);
            }

            // Both the location overlay and its current item may be missing; without them, the
            // bounds come from the markers alone.
            MyLocationOverlay myLocation = mOverlayManager.getMyLocation();
            if (myLocation != null) {
                OverlayItem myLocationItem = myLocation.getMyLocationItem();
                if (myLocationItem != null) {
                    GeoPoint geoPoint = myLocationItem.getGeoPoint();
                    double lat = geoPoint.getLat();
                    double lon = geoPoint.getLon();

                    maxLat = Math.max(lat, maxLat);
                    minLat = Math.min(lat, minLat);
                    maxLon = Math.max(lon, maxLon);
                    minLon = Math.min(lon, minLon);
                }
            }

            // These are in degrees; for example, latitudes 55.70 and 55.80 give a span of 0.10 and
            // a center of latSum / 2 = 55.75.
            final double latSpan = maxLat - minLat;
            final double lonSpan = maxLon - minLon;
            final double latSum = maxLat + minLat;
            final double lonSum = maxLon + minLon;

            // Posted to the view's message queue, so the controller calls run on the UI thread
            // after this method returns.
            mMapView.post(new Runnable() {
                @Override
                public void run() {
                    mMapController.setZoomToSpan(latSpan, lonSpan);
                    mMapController.setPositionAnimationTo(new GeoPoint(latSum / 2, lonSum / 2));
                }
            });
        }
    }

    @Override
    public int getZoomLevel() {
        // The cast truncates a fractional zoom, so 15.7 is reported as 15.
        return (int) mMapController.getZoomCurrent();
    }

    @Override
    public void setZoomLevel(int zoom) {
        mMapController.setZoomCurrent(zoom);
    }

    @Override
    public Point getCenter() {
        return new Point(mMapController.getMapCenter().getLat(), mMapController.getMapCenter().getLon());
    }

    @Override
    public void setCenter(Point center) {
        mMapController.setPositionNoAnimationTo(new GeoPoint(center.getLat(), center.getLng()));
    }

    @Override
    public void setEnabledMyLocation(boolean enable) {
        // Before createView the manager is null, and the call is ignored.
        if (mOverlayManager != null) {
            mOverlayManager.getMyLocation().setEnabled(enable);
        }
    }

    @Override
    public void buildRoute(List<Point> points) {
        List<GeoPoint> routePoints = new ArrayList<>();
        for (Point point : points) {
            routePoints.add(new GeoPoint(point.getLat(), point.getLng()));
        }
        // Replaces the points of any earlier route on the path overlay.
        mPathOverlay.setPoints(routePoints);
    }

    @Override
    public void zoomIn() {
        mMapController.zoomIn();
    }

    @Override
    public void zoomOut() {
        mMapController.zoomOut();
    }

    @Override
    public void findMe() {
        MyLocationOverlay myLocation = mOverlayManager.getMyLocation();
        if (myLocation != null) {
            OverlayItem item = myLocation.getMyLocationItem();
            if (item != null) {
                GeoPoint position = item.getGeoPoint();
                // Animates to the current fix at zoom 16, the same level createView starts with.
                mMapController.setPositionAnimationTo(position, 16f);
            }
        }
    }

    @Override
    public void onBalloonViewClick(BalloonItem balloonItem, View view) {
        // The listener receives a new Item built from the balloon's text, position and drawable,
        // not the instance given to addOverlayItem. It equals that instance only if the title,
        // coordinates and drawable come back unchanged.
        GeoPoint pos = balloonItem.getOverlayItem().getGeoPoint();
        Item item = new Item(balloonItem.getText().toString(), new Point(pos.getLat(), pos.getLon()), balloonItem.getOverlayItem().getDrawable());
        onBalloonItemClick(item);
    }

    /**
     * Only view clicks are forwarded; show, hide and animation events have no effect.
     */
    @Override
    public void onBalloonShow(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonHide(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonAnimationStart(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonAnimationEnd(BalloonItem balloonItem) {

    }
}
