/*
 * Wraps a list adapter of store items so that reaching the end of the list fetches further pages,
 * and shows each item under a sticky header. setResponse must be called with the first page before
 * any loading happens. cacheInBackground runs off the main thread, requests items starting at the
 * wrapped adapter's current count and appends them to that response's object list.
 * appendCachedData then runs on the main thread and notifies the wrapped adapter. Headers are
 * keyed by item id and titled with the item's description.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.http.RequestManager;
import com.cynorio.http.request.StoreItemsRequest;
import com.cynorio.json.Response;
import com.cynorio.json.StoreItem;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EndlessStoreItemsAdapter extends EndlessAdapter implements StickyListHeadersAdapter {

    private final DateFormat mDateFormat = TimeUtils.getDateFormat();
    private final RequestManager requestManager;
    private final App app;
    /**
     * Stays null until setResponse is called. While it is null, cacheInBackground returns false
     * and no request is sent.
     */
    private Response<StoreItem> storeItemsResponse;

    public EndlessStoreItemsAdapter(Context context, ListAdapter wrapped) {
        super(context, wrapped, 0);
        app = (App) context.getApplicationContext();
        requestManager = app.getRequestManager();
    }

    public void setResponse(Response<StoreItem> storeItemsResponse) {
        this.storeItemsResponse = storeItemsResponse;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean added = false;
        if (storeItemsResponse != null) {
            int count = getWrappedAdapter().getCount();
            // The row count is used as the next offset. With 30 rows shown and a totalCount of 30,
            // no request is made and loading stops. With a totalCount of 45, the next page starts
            // at 30.
            if (count < storeItemsResponse.meta.totalCount) {
                Response<StoreItem> response = requestManager.request(new StoreItemsRequest(app, count));
                if (response != null) {
                    // Refreshing offset and totalCount from the latest page keeps the limit used
                    // above current.
                    storeItemsResponse.meta.offset = response.meta.offset;
                    storeItemsResponse.meta.totalCount = response.meta.totalCount;

                    for (StoreItem item : response.objects) {
                        storeItemsResponse.objects.add(item);
                    }
                    added = true;
                }
            }
        }

        // True tells the base adapter that more may follow and keeps the loading row. False,
        // including when the request returns null, stops further loading.
        return added;
    }

    @Override
    protected void appendCachedData() {
        if (storeItemsResponse != null) {
            ((RatingAdapter) getWrappedAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pending_view, null);
        return (view);
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        HeaderViewHolder holder;
        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            holder = new HeaderViewHolder();
            view = vi.inflate(R.layout.list_header, parent, false);
            holder.textView = (TextView) view.findViewById(R.id.header_textView);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }
        StoreItem item = (StoreItem) getItem(position);
        if (item != null) {
            // The header text is the item's description, not a date.
            holder.textView.setText(item.description);
        }
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        StoreItem item = (StoreItem) getItem(position);
        // Each distinct itemId is its own header id, so only consecutive rows with the same id
        // share a header. A missing item maps to 0.
        return item != null ? item.itemId : 0;
    }

    class HeaderViewHolder {
        TextView textView;
    }
}
