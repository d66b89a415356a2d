/*
 * Map screen that, while started and only when the show-drivers preference is on, polls driver
 * locations every ten seconds and draws them as pins. A java.util.Timer runs requestDrivers at
 * once and then every UPDATE_INTERVAL. Each tick unhooks the previous request and executes a fresh
 * DriversLocationsRequest, so only the newest request reports back. onResponse clears the overlays
 * and adds one pin per driver, green when free and red otherwise, and onStop cancels the timer and
 * unhooks the outstanding request.
 */
package com.cynorio.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.R;
import com.cynorio.http.request.DriversLocationsRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.DriverLocation;
import com.cynorio.ui.fragment.map.Item;
import com.cynorio.ui.fragment.map.Point;
import com.cynorio.utils.TimeUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DriversMapFragment extends MapFragment implements HttpRequest.OnResponseListener<List<DriverLocation>> {

    /**
     * Polling period of ten seconds, in milliseconds.
     */
    private static final long UPDATE_INTERVAL = TimeUtils.secondsToMilliseconds(10);

    private DriversLocationsRequest request;
    private Drawable mMapPinGreen, mMapPinRed;
    private Timer mTimer;

    @Override
    public void onStart() {
        super.onStart();
        if (app.getPreferences().isShowDriversOnMap()) {
            startReceiveDrivers();
        }
    }

    private void startReceiveDrivers() {
        // A new Timer is needed on each start because onStop cancels the previous one, and a
        // cancelled Timer cannot be scheduled again.
        mTimer = new Timer();
        // A delay of 0 makes the first fetch immediate; later runs repeat every UPDATE_INTERVAL on
        // the Timer's own background thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestDrivers();
            }
        }, 0, UPDATE_INTERVAL);
    }

    private void requestDrivers() {
        // Clears this fragment as listener of the older request, so its reply is not delivered
        // once a newer request is under way.
        if (request != null) {
            request.setOnResponseListener(null);
        }
        request = new DriversLocationsRequest(app);
        request.setOnResponseListener(this);
        request.execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopReceiveDrivers();
        if (request != null) {
            request.setOnResponseListener(null);
        }
    }

    private void stopReceiveDrivers() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both pin drawables are loaded before super builds the map, so they exist before any
        // response can arrive.
        mMapPinGreen = getResources().getDrawable(R.drawable.ic_map_pin_green);
        mMapPinRed = getResources().getDrawable(R.drawable.ic_map_pin_red);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the base class has restored the saved centre, so the map is moved to the last
        // known location even on recreation.
        getMap().scrollToLocation(app.getLocationManager().getLastLocation());
    }

    @Override
    public void onResponse(List<DriverLocation> response) {
        // Redraws in full: clearing first removes drivers that are absent from the latest list.
        getMap().clearOverlayItems();
        for (DriverLocation driverLocation : response) {
            showDriver(driverLocation);
        }
    }

    private void showDriver(DriverLocation driverLocation) {
        // Each pin is labelled with the driver's call sign and placed at the reported latitude and
        // longitude.
        getMap().addOverlayItem(new Item(
                driverLocation.callSign,
                new Point(driverLocation.location.getLatitude(), driverLocation.location.getLongitude()),
                driverLocation.free ? mMapPinGreen : mMapPinRed));
    }

    @Override
    public void onException(Exception e) {

    }
}
