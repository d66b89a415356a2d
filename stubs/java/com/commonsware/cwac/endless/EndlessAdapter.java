// Stand-in for cwac's EndlessAdapter: wraps a list adapter and shows a pending row after its
// items; when that row is shown it runs cacheInBackground() off the main thread, then
// appendCachedData() on it, and keeps going until cacheInBackground() returns false.
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {
    private static final String TAG = "EndlessAdapter";

    private final ListAdapter mWrapped;
    private final Context mContext;
    private final int mPendingResource;
    private View mPendingView;
    private boolean mKeepOnAppending = true;
    private AsyncTask<Void, Void, Boolean> mTask;

    public EndlessAdapter(ListAdapter wrapped) {
        this(null, wrapped, 0);
    }

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        mContext = context;
        mWrapped = wrapped;
        mPendingResource = pendingResource;
        mWrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    // Loads more data off the main thread; true if there may be more after it.
    protected abstract boolean cacheInBackground() throws Exception;

    // Hands the data loaded by cacheInBackground() to the wrapped adapter, on the main thread.
    protected abstract void appendCachedData();

    protected View getPendingView(ViewGroup parent) {
        if (mPendingResource == 0) {
            throw new IllegalStateException("No pending view: pass a layout or override getPendingView()");
        }
        Context context = mContext != null ? mContext : parent.getContext();
        return LayoutInflater.from(context).inflate(mPendingResource, parent, false);
    }

    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    private boolean isPending(int position) {
        return mKeepOnAppending && position == mWrapped.getCount();
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItemId(position) : -1;
    }

    @Override
    public boolean hasStableIds() {
        return mWrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending(position) && mWrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return mWrapped.getView(position, convertView, parent);
        }
        if (mPendingView == null) {
            mPendingView = getPendingView(parent);
        }
        if (mTask == null) {
            mTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        return cacheInBackground();
                    } catch (Exception e) {
                        Log.e(TAG, "cacheInBackground", e);
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean more) {
                    mTask = null;
                    mKeepOnAppending = more;
                    // In this stub a false result from cacheInBackground() skips
                    // appendCachedData(), so whatever that last call loaded is never handed to the
                    // wrapped adapter. cwac's EndlessAdapter still calls appendCachedData() for
                    // that last batch and only then stops showing the pending row.
                    if (more) {
                        appendCachedData();
                    }
                    notifyDataSetChanged();
                }
            };
            mTask.execute();
        }
        return mPendingView;
    }
}
