/*
 * Map fragment that follows one driver described by DriverInDangerData from the arguments. While
 * started, a Timer fires at once and then periodically. Each tick sends a GetDriverLocationPacket
 * over the app client and issues a fresh DriverLocationRequest, whose LatLng response redraws a
 * single pin labelled with the driver's name and car and zooms to it. onStop detaches the pending
 * request and cancels the timer. app is taken in onAttach, before any tick uses it.
 */
package com.cynorio.ui.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.http.request.DriverLocationRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.LatLng;
import com.cynorio.socket.data.DriverInDangerData;
import com.cynorio.socket.packet.GetDriverLocationPacket;
import com.cynorio.ui.fragment.map.Item;
import com.cynorio.ui.fragment.map.Point;
import com.cynorio.utils.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

public class DriverFollowFragment extends MapFragment implements
        HttpRequest.OnResponseListener<LatLng> {

    public static final String DRIVER_IN_DANGER_ARG = "driver_in_danger_arg";
    private DriverInDangerData mDriverInDangerData;
    private App app;

    private Drawable mDrawable;
    private Timer mTimer;
    private DriverLocationRequest request;

    /**
     * The data travels as a Parcelable argument, which onCreate reads back, so instances must
     * carry this argument.
     */
    public static DriverFollowFragment newInstance(DriverInDangerData driverInDangerData) {
        DriverFollowFragment fragment = new DriverFollowFragment();
        Bundle args = new Bundle();
        args.putParcelable(DRIVER_IN_DANGER_ARG, driverInDangerData);
        fragment.setArguments(args);
        return fragment;
    }

    public DriverFollowFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDriverInDangerData = getArguments()
                .getParcelable(DRIVER_IN_DANGER_ARG);
        // The pin drawable is loaded once and reused for every redraw.
        mDrawable = getResources().getDrawable(R.drawable.ic_map_pin_green);
    }

    @Override
    public void onStart() {
        super.onStart();
        startReceiveDriverLocation();
    }

    private void startReceiveDriverLocation() {
        mTimer = new Timer();
         // Ticks run on the Timer's own thread with no initial delay, on a period given by
         // TimeUtils.secondsToMilliseconds(10).
         mTimer.schedule(new TimerTask() {
             @Override
             public void run() {
                requestDriverLocation();
             }
         }, 0, TimeUtils.secondsToMilliseconds(10));
    }

    private void requestDriverLocation() {
        app.getClient()
                .send(new GetDriverLocationPacket(mDriverInDangerData.driverId));
        // The previous request's listener is cleared before it is replaced, so only the latest
        // request reports to this fragment.
        if (request != null) {
            request.setOnResponseListener(null);
        }
        request = new DriverLocationRequest(app, String.valueOf(mDriverInDangerData.driverId));
        request.setOnResponseListener(this);
        request.execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (request != null) {
            request.setOnResponseListener(null);
        }
        // A cancelled java.util.Timer cannot be rescheduled, which is why onStart creates a new
        // one each time.
        stopReceiveLocation();
    }

    private void stopReceiveLocation() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (App) activity.getApplication();
    }

    @Override
    public void onResponse(LatLng response) {
        if (response != null) {
            showObject(response);
        }
    }

    private void showObject(LatLng latLng) {
        // A fix with either coordinate equal to 0 is skipped and the previous pin stays: lat 0
        // with lng 30 draws nothing.
        if (latLng.lat != 0 && latLng.lng != 0) {
            // Overlays are cleared first so the map always holds exactly this one pin.
            getMap().clearOverlayItems();
            getMap().addOverlayItem(new Item(String.format("%s\n%s", mDriverInDangerData.driverName,
                    mDriverInDangerData.driverCar),
                    new Point(latLng.lat, latLng.lng),
                    mDrawable));
            getMap().setZoomToSpanAllItems();
        }
    }

    @Override
    public void onException(Exception e) {

    }
}
