/*
 * Lists the orders of one broadcast tab whose id comes from the fragment arguments. That id serves
 * as loader id, adapter argument, query selector and the name source of the tab's own
 * SharedPreferences file. The loader reads the tab's orders from the database on a background
 * thread and, when a last location exists and the sort setting is non-zero, orders them by
 * distance from it. Row taps are gated by the base class's session flag and by order rules before
 * AcceptOrderActivity opens. A filter button shown only when some filter kind is enabled opens the
 * tab's settings, and its icon follows "pref_filter_enable".
 */
package com.cynorio.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.activeandroid.ModelLoader;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.location.LocationUtils;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.BroadcastFilterSettingsActivity;
import com.cynorio.ui.adapter.OrdersAdapter;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BroadcastOrdersFragment extends BaseOrdersFragment {

    public static final String TAB_NAME_ARG = "tab_name_arg";
    public static final String TAB_ID_ARG = "tab_id_arg";

    /**
     * Set in onCreate, before the base onActivityCreated calls getAdapter and initLoader, both of
     * which read it.
     */
    private int tabId;

    private ImageButton filtersButton;

    private SharedPreferences preferences;

    private View.OnClickListener filtersButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View view) {

            String name = getArguments().getString(TAB_NAME_ARG);
            BroadcastFilterSettingsActivity.start(getActivity(),
                    tabId, name);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabId = getArguments().getInt(TAB_ID_ARG);
        // Each tab has its own preferences file, named by FilterPreferences from the tab id.
        preferences = getContext().getSharedPreferences(FilterPreferences.getTabPreferencesName(tabId),
                Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning from the filter settings screen updates the icon.
        filtersButton.setImageResource(preferences.getBoolean("pref_filter_enable",
                false) ? R.drawable.ic_filter_on : R.drawable.ic_filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This override replaces the base layout, so listView and its click listener must be set
        // up here too.
        View view = inflater.inflate(R.layout.fragment_broadcast_orders, container, false);

        listView = (StickyListHeadersListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        filtersButton = (ImageButton) view.findViewById(R.id.broadcast_button_filters);
        filtersButton.setOnClickListener(filtersButtonClickListener);

        filtersButton.setVisibility(isShowFilterButton() ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public OrdersAdapter getAdapter() {
        // The tab id is passed so the adapter can render this tab's orders.
        return new OrdersAdapter(getActivity(), new ArrayList<Order>(), tabId);

    }

    @Override
    void initLoader() {
        // The tab id doubles as loader id and comes back to onCreateLoader as i.
        getLoaderManager().initLoader(tabId, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        if (!isEnabled()) {
            Utils.makeToast(getActivity(), getString(R.string.open_session_to_perform_action));
        } else {
            Order order = Order.get(id);
            // A held order (id above 0) that is not on route blocks taking a new-state order: with
            // current id 5 off route, tapping a new order only shows the reservation warning.
            if (app.getPreferences().getCurrentOrderId() > 0 && order != null
                    && order.isNewState()
                    && !Order.get(app.getPreferences().getCurrentOrderId()).isOnRouteState()) {
                Utils.makeToast(getActivity(),
                        getString(R.string.order_reservation_warning));
            } else if (order != null && !order.acceptable) {
                Utils.makeToast(getActivity(),
                        getString(R.string.order_accept_not_allowed));
            } else {
                AcceptOrderActivity.start(app, id);
            }
        }
    }

    private boolean isShowFilterButton() {
        FilterPreferences filterPreferences = new FilterPreferences(app, tabId);

        // The button is shown if at least one of the destination, price or radius filters is
        // enabled for this tab.
        return (filterPreferences.isDestinationFilterEnabled()
                || filterPreferences.isPriceFilterEnabled()
                || filterPreferences.isRadiusFilterEnabled());
    }

    @Override
    public Loader<List<Order>> onCreateLoader(int i, Bundle bundle) {

        return new ModelLoader<Order>(getActivity(), Order.getOrdersByTabQuery(i)) {
            @Override
            public List<Order> loadInBackground() {
                // Runs on the loader's background thread, reading the last known location and a
                // fresh FilterPreferences for each load.
                final Location location = app.getLocationManager().getLastLocation();
                final List<Order> orders = super.loadInBackground();

                final FilterPreferences filter = new FilterPreferences(app, tabId);
                // Without a location, or with sort 0, orders keep the query's order.
                if (location != null && filter.getSort() != 0) {
                    final double lat = location.getLatitude();
                    final double lng = location.getLongitude();
                    // Distances are recomputed on every comparison; Collections.sort is stable, so
                    // orders at equal distance keep the query order.
                    Collections.sort(orders, new Comparator<Order>() {
                        @Override
                        public int compare(Order order1, Order order2) {
                            final double distance1 = LocationUtils.
                                    distanceBetween(lat, lng, order1.lat, order1.lng);
                            final double distance2 = LocationUtils.
                                    distanceBetween(lat, lng, order2.lat, order2.lng);

                            return Double.compare(distance1, distance2);
                        }
                    });
                }
                return orders;
            }
        };
    }

}
