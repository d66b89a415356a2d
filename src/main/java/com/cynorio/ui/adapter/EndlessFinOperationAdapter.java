/*
 * Adds on-demand paging and date headers to a wrapped list of financial operations. After
 * setFinOperationsResponse supplies the first page, cacheInBackground requests the next page from
 * an offset equal to the wrapped adapter's row count and appends the returned operations to the
 * stored response. appendCachedData then makes the wrapped FinOperationAdapter redraw, and rows
 * appear only if that adapter shows the same list. Each row's sticky header shows its formatted
 * operation date.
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
import com.cynorio.http.request.FinOperationsRequest;
import com.cynorio.json.FinOperation;
import com.cynorio.json.Response;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EndlessFinOperationAdapter extends EndlessAdapter implements StickyListHeadersAdapter {
    private final App app;
    private final RequestManager requestManager;

    /**
     * Stays null until set, and both paging methods do nothing while it is null.
     */
    private Response<FinOperation> finOperationsResponse;
    private final DateFormat mDateFormat;


    public EndlessFinOperationAdapter(Context context, ListAdapter wrapped) {
        super(context, wrapped, 0);
        this.mDateFormat = TimeUtils.getDateFormat();
        this.app = (App) context.getApplicationContext();
        this.requestManager = app.getRequestManager();
    }

    public void setFinOperationsResponse(Response<FinOperation> finOperationsResponse) {
        this.finOperationsResponse = finOperationsResponse;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean changed = false;
        if (finOperationsResponse != null) {
            // With 40 operations shown, the request starts at offset 40.
            int offset = getWrappedAdapter().getCount();
            // Reaching totalCount skips the request and returns false, so the endless loading
            // stops.
            if (offset < finOperationsResponse.meta.totalCount) {
                Response<FinOperation> response = requestManager.request(new FinOperationsRequest(app, offset));
                // If the request yields null, the stored data stays untouched and false is
                // returned.
                if (response != null) {
                    // Offset and total come from the newest page, so a changed server total is
                    // used on the next check.
                    finOperationsResponse.meta.offset = response.meta.offset;
                    finOperationsResponse.meta.totalCount = response.meta.totalCount;
                    for (FinOperation operation : response.objects) {
                        finOperationsResponse.objects.add(operation);
                    }
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    protected void appendCachedData() {
        if (finOperationsResponse != null) {
            // The cast requires the wrapped adapter to be a FinOperationAdapter.
            FinOperationAdapter adapter = (FinOperationAdapter) getWrappedAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pending_view, null);
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            holder = new HeaderViewHolder();
            convertView = vi.inflate(R.layout.list_header, parent, false);
            holder.textView = (TextView)convertView.findViewById(R.id.header_textView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        FinOperation order = (FinOperation)getItem(position);
        // A null item leaves whatever text the header view already had.
        if (order != null) {
            CharSequence headerChar = mDateFormat.format(order.operationDate);
            holder.textView.setText(headerChar);
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        FinOperation order = (FinOperation)getItem(i);
        // Two operations whose dates format to the same string get the same hash and so share one
        // header id; a null item yields 0.
        return order != null ? mDateFormat.format(order.operationDate).hashCode() : 0;
    }

    class HeaderViewHolder {
        TextView textView;
    }
}
