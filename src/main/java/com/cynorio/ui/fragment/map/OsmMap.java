/*
 * Implements Map on osmdroid. createView builds the MapView, chooses the tile source from the map
 * preference, switches the view to a software layer and sets zoom 17. addOverlays must run next:
 * it creates the my-location overlay and the route polyline, which findMe, setZoomToSpanAllItems,
 * setEnabledMyLocation and buildRoute depend on. Markers from addOverlayItem are also kept in the
 * markers list, so clearing and span zoom touch only them and not the other overlays. Tapping a
 * marker bubble's title sends the original Item back through onBalloonItemClick.
 */
package com.cynorio.ui.fragment.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.App;
import com.cynorio.R;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class OsmMap extends Map {
    /**
     * The map's overlay list also holds the location overlay and the polyline, so this separate
     * list lets clearOverlayItems remove only the markers.
     */
    final List<Marker> markers = new ArrayList<>();
    private MapView mapView;
    private final App app;
    private MyLocationNewOverlay myLocationOverlay;
    private Polyline polyline;

    public OsmMap(Context context) {
        super(context);
        // The application context must be an App instance, or this cast throws ClassCastException.
        app = (App) context.getApplicationContext();
    }

    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public void addOverlays() {
        // The location overlay and the polyline go in first, so any markers added later sit after
        // them in the overlay list.
        myLocationOverlay = new MyLocationNewOverlay(mapView);
        mapView.getOverlays().add(myLocationOverlay);

        polyline = new Polyline();
        polyline.setColor(Color.BLUE);
        polyline.setWidth(6f);
        mapView.getOverlays().add(polyline);
    }

    @Override
    public void addOverlayItem(final Item item) {
        Marker marker = new Marker(mapView);
        marker.setPosition(new GeoPoint(item.getPoint().getLat(), item.getPoint().getLng()));
        marker.setTitle(item.getTitle());
        marker.setIcon(item.getDrawable());
        // The marker is centered horizontally, and its point sits at 80% of the icon's height; the
        // bubble opens at 30% of that height.
        marker.setAnchor(Marker.ANCHOR_CENTER, 0.8f);
        marker.setInfoWindowAnchor(Marker.ANCHOR_CENTER, 0.3f);

        // The click listener is attached in onOpen, on the inflated bubble view, each time the
        // bubble opens. It captures this call's item, so the listener receives the exact instance
        // that was passed in.
        InfoWindow infoWindow = new MarkerInfoWindow(R.layout.bonuspack_bubble, mapView) {

            @Override
            public void onOpen(Object o) {
                super.onOpen(o);
                mView.findViewById(R.id.bubble_title).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBalloonItemClick(item);
                    }
                });
            }
        };
        marker.setInfoWindow(infoWindow);
        mapView.getOverlays().add(marker);
        markers.add(marker);
    }

    @Override
    public void scrollToLocation(Location location) {
        if (location != null) {
            // A null location is ignored and the view stays where it is.
            mapView.getController().setCenter(new GeoPoint(location));
        }
    }

    @Override
    public void clearOverlayItems() {
        // Each marker is removed from the map view before the list is cleared; clearing the list
        // alone would leave the markers on screen.
        for (Marker marker : markers) {
            marker.remove(mapView);
        }
        markers.clear();
    }

    @Override
    public View createView() {
        mapView = new MapView(getContext());
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only the exact value "OpenStreetMap" selects Mapnik tiles; any other value falls through
        // to GoogleTileSource.
        if (app.getPreferences().getMap().equals("OpenStreetMap")) {
            mapView.setTileSource(new MapnikTileSource());
        } else {
            mapView.setTileSource(new GoogleTileSource());
        }

        setHardwareAccelerationOff();
        mapView.setMultiTouchControls(true);

        // The starting zoom is 17, the same level findMe uses.
        setZoomLevel(17);
        return mapView;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setHardwareAccelerationOff() {
        // setLayerType only exists from API 11 (Honeycomb), so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void setZoomToSpanAllItems() {
        // With no markers, the view is left unchanged, even if a location fix exists.
        if (markers.size() > 0) {
            // The bounds are in integer micro-degrees (E6); for example, 55.75° is 55750000. They
            // start at the opposite extremes, so the first point sets all four.
            int minLat = Integer.MAX_VALUE;
            int maxLat = Integer.MIN_VALUE;
            int minLon = Integer.MAX_VALUE;
            int maxLon = Integer.MIN_VALUE;

            for (Marker marker : markers) {
                IGeoPoint point = marker.getPosition();
                int lat = point.getLatitudeE6();
                int lon = point.getLongitudeE6();

                maxLat = Math.max(lat, maxLat);
                minLat = Math.min(lat, minLat);
                maxLon = Math.max(lon, maxLon);
                minLon = Math.min(lon, minLon);
            }

            // myLocationOverlay is created in addOverlays, which must have run before this. If
            // there is no fix yet, this returns null and the bounds come from the markers alone.
            GeoPoint position = myLocationOverlay.getMyLocation();
            if (position != null) {
                int lat = position.getLatitudeE6();
                int lon = position.getLongitudeE6();

                maxLat = Math.max(lat, maxLat);
                minLat = Math.min(lat, minLat);
                maxLon = Math.max(lon, maxLon);
                minLon = Math.min(lon, minLon);
            }

            // With markers at latitudes 55.70 and 55.80 (E6 values 55700000 and 55800000), latSub
            // is 100000 and latSum / 2 is 55750000. The sums fit in an int because E6 values never
            // exceed 180000000 in magnitude.
            final int latSub = maxLat - minLat;
            final int lonSub = maxLon - minLon;
            final int latSum = maxLat + minLat;
            final int lonSum = maxLon + minLon;

            // The zoom and move are posted to the view's message queue, so they run on the UI
            // thread after this call returns.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    mapView.getController().zoomToSpan(latSub, lonSub);
                    mapView.getController().animateTo(new GeoPoint(latSum / 2, lonSum / 2));
                }
            });
        }
    }

    @Override
    public int getZoomLevel() {
        return mapView.getZoomLevel();
    }

    @Override
    public void setZoomLevel(int zoom) {
        mapView.getController().setZoom(zoom);
    }

    @Override
    public Point getCenter() {
        return new Point(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude());
    }

    @Override
    public void setCenter(Point center) {
        mapView.getController().setCenter(new GeoPoint(center.getLat(), center.getLng()));
    }

    @Override
    public void setEnabledMyLocation(boolean enable) {
        // Calls made before addOverlays are ignored. Enabling turns on both location updates and
        // follow mode, and disabling turns off both.
        if (myLocationOverlay != null) {
            if (enable) {
                myLocationOverlay.enableMyLocation();
                myLocationOverlay.enableFollowLocation();
            } else {
                myLocationOverlay.disableMyLocation();
                myLocationOverlay.disableFollowLocation();
            }
        }
    }

    @Override
    public void buildRoute(List<Point> points) {
        List<GeoPoint> routePoints = new ArrayList<>();
        for (Point point : points) {
            routePoints.add(new GeoPoint(point.getLat(), point.getLng()));
        }
        // Replaces any earlier route, and an empty list clears it. The polyline exists only after
        // addOverlays has run.
        polyline.setPoints(routePoints);
    }

    @Override
    public void clearCache() {
        // Does nothing if createView has not run yet.
        if (mapView != null) {
            mapView.getTileProvider().clearTileCache();
        }
    }

    @Override
    public void zoomIn() {
        mapView.getController().zoomIn();
    }

    @Override
    public void zoomOut() {
        mapView.getController().zoomOut();
    }

    @Override
    public void findMe() {
        // If there is no location fix yet, the call does nothing.
        GeoPoint position = myLocationOverlay.getMyLocation();
        if (position != null) {
            mapView.getController().setCenter(position);
            setZoomLevel(17);
        }
    }
}
