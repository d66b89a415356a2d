/*
 * Wraps an archive list adapter so that further pages load as the user scrolls, and groups rows
 * under sticky headers by date. setArchive must supply the first response. cacheInBackground then
 * requests the next page from an offset equal to the rows already shown and appends its orders to
 * that response's list, and appendCachedData makes the wrapped adapter redraw. New rows appear
 * only if the wrapped adapter shows that same list.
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
import com.cynorio.http.request.ArchiveRequest;
import com.cynorio.json.ArchiveOrder;
import com.cynorio.json.Response;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EndlessArchiveAdapter extends EndlessAdapter implements StickyListHeadersAdapter {
    private final App app;
    private final RequestManager requestManager;

    /**
     * Null until setArchive is called, and no paging happens while it is null.
     */
    private Response<ArchiveOrder> mArchive;
    private final DateFormat mDateFormat;

    public EndlessArchiveAdapter(Context context, ListAdapter wrapped) {
        super(context, wrapped, 0);
        this.mDateFormat = TimeUtils.getDateFormat();
        this.app = (App) context.getApplicationContext();
        this.requestManager = app.getRequestManager();
    }

    public void setArchive(Response<ArchiveOrder> archiveResponse) {
        this.mArchive = archiveResponse;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean changed = false;
        if (mArchive != null) {
            // The offset is the wrapped adapter's current row count, so with 20 rows loaded the
            // next request starts at 20.
            int offset = getWrappedAdapter().getCount();
            // Once the loaded count reaches totalCount no request is sent and false is returned,
            // which stops the endless loading.
            if (offset < mArchive.meta.totalCount) {
                Response<ArchiveOrder> archive = requestManager.request(new ArchiveRequest(app, offset));
                if (archive != null) {
                    // Offset and total are copied from the newest page, so the next check uses the
                    // server's latest total.
                    mArchive.meta.offset = archive.meta.offset;
                    mArchive.meta.totalCount = archive.meta.totalCount;
                    mArchive.objects.addAll(archive.objects);
                    changed = true;
                }
            }
        }
        // A null page leaves the data unchanged and gives false.
        return changed;
    }

    @Override
    protected void appendCachedData() {
        if (mArchive != null) {
            // The cast requires the wrapped adapter to be an ArchiveAdapter.
            ArchiveAdapter adapter = (ArchiveAdapter) getWrappedAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        // The row shown at the end of the list while the next page loads.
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

        ArchiveOrder order = (ArchiveOrder)getItem(position);
        if (order != null) {
            CharSequence headerChar = mDateFormat.format(order.date);
            holder.textView.setText(headerChar);
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        ArchiveOrder order = (ArchiveOrder)getItem(i);
        // Orders whose dates format to the same string share an id and therefore one header; a
        // null item gets 0.
        return order != null ? mDateFormat.format(order.date).hashCode() : 0;
    }

    class HeaderViewHolder {
        TextView textView;
    }
}
