/*
 * Shows a list of all parkings under a header that holds the driver's own parkings, a drivers
 * count and a divider. onCreateView inflates the header and caches its views. onActivityCreated
 * then attaches the header and starts four loaders whose callbacks write into those cached views.
 * The parkings loader and the driver-parkings loader each fill their own adapter, while the
 * drivers loader pushes one map into both adapters. Taps on list rows and on the header's parking
 * view both go through onParkingClick, which is gated by mEnabled. That flag follows the session
 * preference while the fragment is started.
 */
package com.cynorio.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Parking;
import com.cynorio.ui.adapter.ParkingsAdapter;
import com.cynorio.ui.fragment.dialog.ParkingDialogFragment;
import com.cynorio.ui.loader.DriverParkingsLoader;
import com.cynorio.ui.loader.DriversLoader;
import com.cynorio.ui.view.DriverParkingsView;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParkingsFragment extends BaseListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Distinct ids keep the four loaders apart in the LoaderManager; initLoader with an id already
     * in use returns that existing loader instead of creating a new one.
     */
    private static final int PARKINGS_LOADER = 1,
            PARKINGS_DRIVERS_LOADER = 2,
            DRIVERS_COUNT_LOADER = 3,
            DRIVER_PARKINGS_LOADER = 4;

    private ParkingsAdapter mParkingsAdapter, mDriverParkingsAdapter;

    /**
     * Parsed from the stored login string; Integer.parseInt throws NumberFormatException if the
     * login is not a decimal integer.
     */
    private int mDriverId;

    private TextView mDriversCountTextView;

    /**
     * True only while a session is open; starts false and is refreshed by setListEnabled, and
     * onParkingClick checks it before opening the parking dialog.
     */
    private boolean mEnabled;

    private DriverParkingsView mDriverParkingsView;

    private View mHeaderView, mDriverParkingsDividerView;

    private LinearLayout mDriverParkingsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run after onCreateView, because the header views used below and in the loader
        // callbacks are looked up there.
        mDriverId = Integer.parseInt(app.getPreferences().getLogin());
        mParkingsAdapter = new ParkingsAdapter(getActivity(), new ArrayList<Parking>());
        mDriverParkingsAdapter = new ParkingsAdapter(getActivity(), new ArrayList<Parking>());

        // Called after the adapters exist, because setListEnabled does nothing while
        // mParkingsAdapter is null.
        setListEnabled();
        // Older ListView versions reject addHeaderView once an adapter is set, so the adapter is
        // cleared first and set again after the header is added; passing false keeps the header
        // row from being selectable.
        setListAdapter(null);
        getListView().addHeaderView(mHeaderView, null, false);
        setListAdapter(mParkingsAdapter);

        mDriverParkingsView.setAdapter(mDriverParkingsAdapter);

        // initLoader creates each loader once and, after a configuration change, reconnects to the
        // existing loader and redelivers its last result to the new callbacks.
        initParkingsLoader();
        initDriverParkingsLoader();
        initParkingsDriversLoader();
        initDriversCountLoader();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started and removed in onStop, so the preference store stops
        // calling back into a stopped fragment.
        app.getPreferences().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        app.getPreferences().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Reads the session flag into mEnabled, but only once the adapters have been created; a
     * preference change delivered before onActivityCreated leaves the flag untouched.
     */
    private void setListEnabled() {
        if (mParkingsAdapter != null) {
            mEnabled = app.getPreferences().isSessionOpened();
        }
    }

    public void initParkingsLoader() {
        getLoaderManager().initLoader(PARKINGS_LOADER, null, new LoaderManager.LoaderCallbacks<List<Parking>>() {
            @Override
            public Loader<List<Parking>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<>(getActivity(), new Select().from(Parking.class));
            }

            @Override
            public void onLoadFinished(Loader<List<Parking>> loader, List<Parking> parkings) {
                mParkingsAdapter.setData(parkings);
                mParkingsAdapter.notifyDataSetChanged();
                // The header's driver-parkings section is shown or hidden from the preference each
                // time the full parkings list reloads.
                mDriverParkingsLayout.setVisibility(app.getPreferences().isShowDriverParkings() ?
                        View.VISIBLE : View.GONE);
            }

            @Override
            public void onLoaderReset(Loader<List<Parking>> loader) {

            }
        });
    }

    public void initDriverParkingsLoader() {
        getLoaderManager().initLoader(DRIVER_PARKINGS_LOADER, null, new LoaderManager.LoaderCallbacks<List<Parking>>() {

            @Override
            public Loader<List<Parking>> onCreateLoader(int id, Bundle args) {
                return new DriverParkingsLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<List<Parking>> loader, List<Parking> parkings) {
                // The divider is shown only when the driver has at least one parking, so an empty
                // result of size 0 hides it.
                mDriverParkingsDividerView.setVisibility(parkings.size() > 0 ? View.VISIBLE : View.GONE);
                mDriverParkingsAdapter.setData(parkings);
                mDriverParkingsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLoaderReset(Loader<List<Parking>> loader) {

            }
        });
    }

    public void initParkingsDriversLoader() {
        getLoaderManager().initLoader(PARKINGS_DRIVERS_LOADER, null, new LoaderManager.LoaderCallbacks<Map<Integer, Parking.Info>>() {
            @Override
            public Loader<Map<Integer, Parking.Info>> onCreateLoader(int id, Bundle args) {
                return new DriversLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<Map<Integer, Parking.Info>> loader, Map<Integer, Parking.Info> data) {
                // Both adapters get the same map keyed by Integer, so the main list and the header
                // list show the same driver info. The options menu is then rebuilt on every
                // delivery.
                mParkingsAdapter.setParkingDriversMap(data);
                mParkingsAdapter.notifyDataSetChanged();
                mDriverParkingsAdapter.setParkingDriversMap(data);
                mDriverParkingsAdapter.notifyDataSetChanged();
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onLoaderReset(Loader<Map<Integer, Parking.Info>> loader) {

            }
        });
    }

    public void initDriversCountLoader() {
        // Makes the count row visible before the first count arrives; the text view keeps its
        // layout value until onLoadFinished runs.
        mHeaderView.findViewById(R.id.parkings_LinearLayout_drivers_count).setVisibility(View.VISIBLE);
        getLoaderManager().initLoader(DRIVERS_COUNT_LOADER, null, new LoaderManager.LoaderCallbacks<List<DriverParking>>() {
            @Override
            public Loader<List<DriverParking>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<>(getActivity(), DriverParking.getParksCountQuery());
            }

            @Override
            public void onLoadFinished(Loader<List<DriverParking>> loader, List<DriverParking> data) {
                // The count is the number of rows returned by the query, and a null result shows
                // "0".
                mDriversCountTextView.setText(data != null ? String.valueOf(data.size()) : "0");
            }

            @Override
            public void onLoaderReset(Loader<List<DriverParking>> loader) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent so that it is not attached to anything here; it is attached to
        // the ListView as a header later, in onActivityCreated.
        mHeaderView = inflater.inflate(R.layout.list_header_parkings, null, false);
        mDriversCountTextView = (TextView) mHeaderView.findViewById(R.id.parkings_textView_drivers_count);
        mDriverParkingsDividerView = mHeaderView.findViewById(R.id.parkings_View_divider);
        mDriverParkingsLayout = (LinearLayout) mHeaderView.findViewById(R.id.parkings_LinearLayout_driver_parkings);
        mDriverParkingsView = (DriverParkingsView) mHeaderView.findViewById(R.id.parkings_DriverParkingsView);
        mDriverParkingsView.setClickListener(new DriverParkingsView.OnParkingClickListener() {
            @Override
            public void onClick(long driverParkingId) {
                onParkingClick(driverParkingId);
            }
        });
        // The list view itself comes from the base class; only the header is built here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Row taps act only when the resource flag is enabled. id is the adapter's row id, which
        // is then passed to the parking dialog.
        if (getResources().getBoolean(R.bool.driver_can_checkin_parking)) {
            onParkingClick(id);
        }
    }

    /**
     * Shared by list-row taps and header taps: with a session open it shows the parking dialog for
     * the id, otherwise a toast asks the user to open a session.
     */
    private void onParkingClick(long id) {
        if (mEnabled) {
            ParkingDialogFragment.show(getActivity(), id);
        } else {
            Utils.makeToast(getActivity(), getString(R.string.open_session_to_perform_action));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the session-opened key matters here; changes to any other preference are ignored.
        if (key.equals("pref_is_session_opened")) {
            setListEnabled();
        }
    }

}
