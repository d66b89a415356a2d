/*
 * Base for fragments that list orders: it inflates a sticky-header list, binds an OrdersAdapter
 * from the overridable getAdapter, and leaves starting the loader to subclasses through
 * initLoader. onLoadFinished pushes each loaded list into that adapter. mEnabled mirrors the
 * session-open preference, refreshed in onActivityCreated and, between onStart and onStop,
 * whenever "pref_is_session_opened" changes. listView must exist from onCreateView before
 * onActivityCreated binds the adapter.
 */
package com.cynorio.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.ui.adapter.OrdersAdapter;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public abstract class BaseOrdersFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<List<Order>>, AdapterView.OnItemClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private OrdersAdapter mOrdersAdapter;

    /**
     * Session-open flag read by subclasses through isEnabled; it stays false while no adapter
     * exists.
     */
    private boolean mEnabled;

    /**
     * Package-private so subclasses that inflate their own layout can assign it.
     */
    StickyListHeadersListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        listView = (StickyListHeadersListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before setAdapterEnabled, which updates mEnabled only when an
        // adapter is set.
        mOrdersAdapter = getAdapter();
        listView.setAdapter(mOrdersAdapter);
        setAdapterEnabled();
        // The loader starts last, so onLoadFinished always finds mOrdersAdapter assigned.
        initLoader();
    }

    public OrdersAdapter getAdapter() {
        return new OrdersAdapter(getActivity(), new ArrayList<Order>());
    }

    private void setAdapterEnabled() {
        if (mOrdersAdapter != null) {
            mEnabled = app.getPreferences().isSessionOpened();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Preference changes are heard only while started; the listener is removed again in
        // onStop.
        app.getPreferences().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        app.getPreferences().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Order>> listLoader, List<Order> orders) {
        // The adapter's data is replaced wholesale, then the list is told to redraw.
        mOrdersAdapter.setData(orders);
        mOrdersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<Order>> listLoader) {
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // Only the session key refreshes the flag; other preference changes are ignored.
        if (key.equals("pref_is_session_opened")) {
            setAdapterEnabled();
        }
    }

    abstract void initLoader();
}
