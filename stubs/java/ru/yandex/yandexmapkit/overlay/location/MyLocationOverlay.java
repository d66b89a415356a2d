// Stand-in for the old Yandex MapKit's MyLocationOverlay: while enabled, follows the device's
// location (android.location.LocationManager) and shows it as an item.
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationOverlay extends Overlay {
    private static final String TAG = "MyLocationOverlay";

    private boolean mEnabled;
    private Location mLocation;
    private OverlayItem mItem;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
    }

    public void setEnabled(boolean enabled) {
        if (enabled == mEnabled) {
            return;
        }
        mEnabled = enabled;
        Context context = getMapController().getMapView().getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            if (enabled) {
                for (String provider : manager.getProviders(true)) {
                    setLocation(manager.getLastKnownLocation(provider));
                    manager.requestLocationUpdates(provider, 1000, 0, mListener, Looper.getMainLooper());
                }
            } else {
                manager.removeUpdates(mListener);
                mItem = null;
                getMapController().notifyMapChanged();
            }
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission", e);
        }
    }

    // The item at the last known location while enabled, else null.
    public OverlayItem getMyLocationItem() {
        return mEnabled ? mItem : null;
    }

    @Override
    public List<OverlayItem> prepareDraw() {
        List<OverlayItem> items = new ArrayList<>();
        if (getMyLocationItem() != null) {
            items.add(mItem);
        }
        return items;
    }

    private void setLocation(Location location) {
        if (location == null || (mLocation != null && location.getTime() < mLocation.getTime())) {
            return;
        }
        mLocation = location;
        mItem = new OverlayItem(new GeoPoint(location.getLatitude(), location.getLongitude()), null);
        getMapController().notifyMapChanged();
    }
}
