/*
 * Shows one stored order on a map: the pickup and destinations as pins, the order's distance in
 * kilometres, and a route fetched from the network. The order is loaded by id through an
 * OrdersLoader. When it arrives, the pins are rebuilt, and if the fragment is visible to the user
 * an OrderPathRequest is started, whose points buildRoute draws. setUserVisibleHint also starts
 * the request when the fragment becomes visible after the order has loaded, so whichever event
 * comes last triggers it. Tapping a pin's balloon looks up its Address and opens the navigation
 * dialog.
 */
package com.cynorio.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.db.Order;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.OrderPathRequest;
import com.cynorio.ui.fragment.dialog.NavigateDialogFragment;
import com.cynorio.ui.fragment.map.BalloonItemClickListener;
import com.cynorio.ui.fragment.map.Item;
import com.cynorio.ui.fragment.map.Point;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

public class OrderMapFragment extends MapFragment implements LoaderManager.LoaderCallbacks<List<Order>>,
        BalloonItemClickListener, HttpRequest.OnResponseListener<List<GeoPoint>> {

    private static final int LOADER_ORDER = 400;

    /**
     * Maps each pin item back to its address for balloon clicks; showObjects rebuilds this map
     * together with the overlays.
     */
    private Map<Item, Address> overlayItemAddressMap = new HashMap<>();

    private long orderId;
    private Order order;
    private OrderPathRequest orderPathRequest;
    /**
     * Addresses currently shown as pins, which are compared against new data so unchanged pins are
     * not redrawn.
     */
    private List<Address> addresses = new ArrayList<>();

    private TextView distanceTextView;

    private Drawable mapPinRed;
    private Drawable mapPinGreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_order_map, null);
        distanceTextView = (TextView) root.findViewById(R.id.order_map_textView_distance);

        mapPinRed = getResources().getDrawable(R.drawable.ic_map_pin_red);
        mapPinGreen = getResources().getDrawable(R.drawable.ic_map_pin_green);

        // The map view built by MapFragment is nested inside this layout's frame.
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout contentLayout = (FrameLayout) root.findViewById(R.id.order_map_FragmentLayout_map);
        contentLayout.addView(mapView);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        orderId = getArguments().getLong("extra_order_id", -1);
        getLoaderManager().initLoader(LOADER_ORDER, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The balloon listener is set only while the fragment is resumed and cleared again in
        // onPause.
        getMap().setBalloonItemClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getMap().setBalloonItemClickListener(null);
    }

    @Override
    public void onBalloonClick(Item item) {
        Address address = overlayItemAddressMap.get(item);
        if (address != null) {
            NavigateDialogFragment.show(getActivity(), address.getId());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Needs a loaded order; if the order arrives later, onLoadFinished starts the request
        // instead.
        if (isVisibleToUser && order != null) {
            requestOrderPath();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (orderPathRequest != null) {
            orderPathRequest.attach(this, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (orderPathRequest != null) {
            orderPathRequest.setOnResponseListener(null);
        }
    }

    private void requestOrderPath() {
        // The previous request loses its listener, so a late answer from it cannot overwrite the
        // new route.
        if (orderPathRequest != null) {
            orderPathRequest.setOnResponseListener(null);
        }

        orderPathRequest = new OrderPathRequest(app, order);
        orderPathRequest.setOnResponseListener(this);
        app.getRequestManager().execute(orderPathRequest);
    }

    @Override
    public void onResponse(List<GeoPoint> data) {
        if (data != null) {
            buildRoute(data);
        }
    }

    /**
     * Failures are ignored, and the pins stay without a route.
     */
    @Override
    public void onException(Exception exception) {
    }

    private void buildRoute(List<GeoPoint> route) {
        if (route != null) {
            List<Point> points = new ArrayList<>();
            for (GeoPoint geoPoint : route) {
                points.add(new Point(geoPoint.getLatitude(), geoPoint.getLongitude()));
            }

            getMap().buildRoute(points);
        }
    }

    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        return new OrdersLoader(getActivity(), new Select()
                .from(Order.class)
                .where("Id = ?",
                        Long.valueOf(orderId)));
    }

    @Override
    public void onLoadFinished(Loader<List<Order>> loader, List<Order> data) {
        order = (data != null && data.size() > 0) ? data.get(0) : null;
        if (order != null) {

            // order.distance is passed through DistanceUtils.mToKm and shown with the km label.
            distanceTextView.setText(Format.formatDouble(
                    DistanceUtils.mToKm(order.distance), getString(R.string.km)));

            // This is a local list, not the field, so showObjects can compare it with the
            // addresses shown before. The pickup comes first, then the destinations in order.
            List<Address> addresses = new ArrayList<>();
            addresses.add(order.getAddress());
            addresses.addAll(order.destinations);
            showObjects(addresses);
            if (getUserVisibleHint()) {
                requestOrderPath();
            }
        }
    }

    private void showObjects(List<Address> objects) {
        Log.d(OrderMapFragment.class.getSimpleName(), "equalLists" + Lists.equalLists(addresses, objects));
        // Equal lists leave the pins and the zoom untouched, so a repeated delivery of the same
        // order does not reset the map.
        if (!Lists.equalLists(addresses, objects)) {
            addresses = objects;
            overlayItemAddressMap.clear();
            getMap().clearOverlayItems();
            if (objects != null) {
                for (Address address : objects) {
                    // Both coordinates must be non-zero here, unlike the details screen, so an
                    // address at lat 0, lng 30 gets no pin.
                    if (address.lat != 0 && address.lng != 0) {
                        // Addresses of type TO get a red pin; any other type gets green.
                        Item item = new Item(address.address, new Point(address.lat, address.lng), address.type == Address.Type.TO ? mapPinRed : mapPinGreen);
                        overlayItemAddressMap.put(item, address);
                        getMap().addOverlayItem(item);
                    }
                }
            }

            // Zooms to fit all pins after each rebuild.
            getMap().setZoomToSpanAllItems();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Order>> loader) {
        // With the order cleared, setUserVisibleHint no longer starts a route request.
        order = null;
    }
}
