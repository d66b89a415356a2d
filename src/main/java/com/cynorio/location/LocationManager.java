/*
 * Fixes from the GPS and network providers arrive on the main looper in locationListener and pass
 * through isBetterLocation against lastLocation; only a kept fix reaches the
 * LocationChangeListeners, and GPS turning off goes to the GpsDisableListeners. updateRequests
 * registers with the system once while startUpdates is in force or a change listener exists, and
 * removes the registration once both are gone. getLastLocation falls back to the providers' cached
 * fixes when no update has come yet.
 */
package com.cynorio.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps the system's location manager: keeps the best last fix and hands new fixes to its
 * listeners. Updates run while the service asked for them (startUpdates) or while anyone listens.
 */
public class LocationManager {

    private static final String TAG = LocationManager.class.getSimpleName();

    /**
     * Requested interval between updates; with MIN_DISTANCE 0 a fix is delivered even when
     * standing still.
     */
    private static final long MIN_TIME = 1000; // in milliseconds
    private static final float MIN_DISTANCE = 0; // in meters
    /**
     * Two minutes: a fix more than this newer than the kept one wins outright, one more than this
     * older loses outright.
     */
    private static final long FRESH_TIME = 2 * 60 * 1000; // in milliseconds

    public interface LocationChangeListener {
        void onLocationChanged(Location location);
    }

    public interface GpsDisableListener {
        void onGpsDisabled();
    }

    private final android.location.LocationManager locationManager;
    private final List<LocationChangeListener> locationChangeListeners = new CopyOnWriteArrayList<>();
    private final List<GpsDisableListener> gpsDisableListeners = new CopyOnWriteArrayList<>();
    /**
     * volatile because the listener writes it on the main thread while getLastLocation may read it
     * from any thread.
     */
    private volatile Location lastLocation;
    /**
     * Both flags change only inside the synchronized methods; updatesRequested records whether the
     * listener is registered with the system.
     */
    private boolean updatesStarted;
    private boolean updatesRequested;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A fix that isBetterLocation rejects is dropped: lastLocation stays and no listener
            // hears of it.
            if (location != null && isBetterLocation(location, lastLocation)) {
                lastLocation = location;
                for (LocationChangeListener listener : locationChangeListeners) {
                    listener.onLocationChanged(location);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Only the GPS provider going off is reported; the network provider turning off is
            // ignored.
            if (android.location.LocationManager.GPS_PROVIDER.equals(provider)) {
                for (GpsDisableListener listener : gpsDisableListeners) {
                    listener.onGpsDisabled();
                }
            }
        }
    };

    public LocationManager(Context context) {
        // Can be null; then getLastKnownLocation and requestUpdates give null or false, so
        // updatesRequested stays false and removeUpdates is never reached.
        locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized void startUpdates() {
        updatesStarted = true;
        updateRequests();
    }

    public synchronized void stopUpdates() {
        updatesStarted = false;
        updateRequests();
    }

    /**
     * Adding the same listener twice keeps one entry; the first listener switches updates on
     * through updateRequests.
     */
    public synchronized void addLocationChangeListener(LocationChangeListener listener) {
        if (!locationChangeListeners.contains(listener)) {
            locationChangeListeners.add(listener);
        }
        updateRequests();
    }

    public synchronized void removeLocationChangeListener(LocationChangeListener listener) {
        locationChangeListeners.remove(listener);
        updateRequests();
    }

    public void addGpsDisableListener(GpsDisableListener listener) {
        if (!gpsDisableListeners.contains(listener)) {
            gpsDisableListeners.add(listener);
        }
    }

    public void removeGpsDisableListener(GpsDisableListener listener) {
        gpsDisableListeners.remove(listener);
    }

    /**
     * The best fix known: the last one that the updates gave, else the providers' last known.
     */
    public Location getLastLocation() {
        Location location = lastLocation;
        if (location != null) {
            return location;
        }
        Location gpsLocation = getLastGpsLocation();
        Location networkLocation = getLastNetworkLocation();
        if (gpsLocation == null) {
            return networkLocation;
        }
        // Example: a network fix 30 s newer than the GPS fix but 50 m less accurate is not better,
        // because the providers differ, so the GPS fix is returned.
        return isBetterLocation(networkLocation, gpsLocation) ? networkLocation : gpsLocation;
    }

    public Location getLastGpsLocation() {
        return getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
    }

    public Location getLastNetworkLocation() {
        return getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
    }

    private Location getLastKnownLocation(String provider) {
        if (locationManager == null) {
            return null;
        }
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission");
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "No provider " + provider);
        }
        return null;
    }

    private void updateRequests() {
        boolean needUpdates = updatesStarted || !locationChangeListeners.isEmpty();
        if (needUpdates && !updatesRequested) {
            // The non-short-circuit | requests the network provider even when the GPS request
            // succeeds; the flag is true if either worked, and if both fail the next call tries
            // again.
            updatesRequested = requestUpdates(android.location.LocationManager.GPS_PROVIDER)
                    | requestUpdates(android.location.LocationManager.NETWORK_PROVIDER);
        } else if (!needUpdates && updatesRequested) {
            // Cleared before removeUpdates, so the flag reads false even if that call throws; one
            // removeUpdates drops the shared listener for both providers.
            updatesRequested = false;
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                Log.w(TAG, "No location permission");
            }
        }
    }

    private boolean requestUpdates(String provider) {
        if (locationManager == null) {
            return false;
        }
        try {
            if (!locationManager.getAllProviders().contains(provider)) {
                return false;
            }
            locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener, Looper.getMainLooper());
            return true;
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission");
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "No provider " + provider);
        }
        return false;
    }

    private static boolean isBetterLocation(Location location, Location current) {
        if (location == null) {
            return false;
        }
        if (current == null) {
            return true;
        }

        // A positive timeDelta means the candidate is newer; more than two minutes apart decides
        // by time alone.
        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > FRESH_TIME) {
            return true;
        } else if (timeDelta < -FRESH_TIME) {
            return false;
        }

        float accuracyDelta = location.getAccuracy() - current.getAccuracy();
        boolean isNewer = timeDelta > 0;
        boolean sameProvider = location.getProvider() != null
                ? location.getProvider().equals(current.getProvider())
                : current.getProvider() == null;

        // Within two minutes a smaller accuracy radius wins, a newer fix of equal accuracy wins,
        // and a newer fix from the same provider wins if at most 200 m less accurate. Example:
        // same provider, 10 s newer, accuracy 150 against 20 gives a delta of 130, so it is kept;
        // an older fix of equal accuracy is not.
        if (accuracyDelta < 0) {
            return true;
        } else if (isNewer && accuracyDelta == 0) {
            return true;
        } else if (isNewer && sameProvider && accuracyDelta <= 200) {
            return true;
        }
        return false;
    }
}
