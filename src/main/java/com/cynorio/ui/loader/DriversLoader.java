/*
 * Builds, on a background thread, a map from parking id to a Parking.Info made from that parking's
 * drivers. The last map is cached and re-delivered on restart. An observer on DriverParking model
 * changes is registered in onStartLoading and removed in onReset, and it marks content changed so
 * that a new load is forced.
 */
package com.cynorio.ui.loader;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import com.activeandroid.Model;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Parking;

import java.util.HashMap;
import java.util.Map;

public class DriversLoader extends AsyncTaskLoader<Map<Integer, Parking.Info>> {
    private Map<Integer, Parking.Info> mResults;

    private DataSetObserver mDataSetObserver;

    public DriversLoader(Context context) {
        super(context);
    }

    @Override
    public Map<Integer, Parking.Info> loadInBackground() {
        Map<Integer, Parking.Info> drivers = new HashMap<>();
        // Parkings sharing a parkingId overwrite each other, so the last one returned by getAll
        // wins.
        for (Parking parking : Parking.getAll())
            drivers.put(parking.parkingId, new Parking.Info(getContext(), parking.drivers()));

        return drivers;
    }

    @Override
    public void deliverResult(Map<Integer, Parking.Info> drivers) {
        // Cached even while stopped, so the next onStartLoading hands it over without reloading.
        mResults = drivers;

        if (isStarted()) {
            super.deliverResult(drivers);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (mResults != null) {
            mResults.clear();
            mResults = null;
        }

        if (mDataSetObserver != null) {
            Model.unregisterDataSetObserver(DriverParking.class, mDataSetObserver);
            mDataSetObserver = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResults != null) {
            deliverResult(mResults);
        }

        if (mDataSetObserver == null) {
            mDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();

                    // onContentChanged is posted to the main looper instead of being called
                    // directly, so it runs on the main thread whatever thread reports the change.
                    Handler mainHandler = new Handler(getContext().getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            onContentChanged();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            };

            Model.registerDataSetObserver(DriverParking.class, mDataSetObserver);
        }

        // Reloads when a change arrived while stopped or when nothing is cached yet, as on the
        // first start.
        if (takeContentChanged() || mResults == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
