/*
 * Pages newsletters into a wrapped list on demand and heads them with sticky date headers.
 * setNewsletterResponse stores the first page. Each cacheInBackground call requests more from an
 * offset equal to the wrapped adapter's row count and adds the results to that stored list.
 * appendCachedData then makes the wrapped NewslettersAdapter redraw, so the new rows appear only
 * if that adapter displays the same list.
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
import com.cynorio.http.request.NewslettersRequest;
import com.cynorio.json.Newsletter;
import com.cynorio.json.Response;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EndlessNewslettersAdapter extends EndlessAdapter implements StickyListHeadersAdapter {
    private final App app;
    private final RequestManager requestManager;

    /**
     * Null until set, and no more pages are requested while it is null.
     */
    private Response<Newsletter> newsletterResponse;
    private final DateFormat dateFormat;

    public EndlessNewslettersAdapter(Context context, ListAdapter wrapped) {
        // The one-argument EndlessAdapter constructor is used; the loading row still comes from
        // getPendingView below.
        super(wrapped);
        this.dateFormat = TimeUtils.getDateFormat();
        this.app = (App) context.getApplicationContext();
        this.requestManager = app.getRequestManager();
    }

    public void setNewsletterResponse(Response<Newsletter> newsletterResponse) {
        this.newsletterResponse = newsletterResponse;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean changed = false;
        if (newsletterResponse != null) {
            // For example, with 15 newsletters shown the next request asks from offset 15.
            int offset = getWrappedAdapter().getCount();
            // When the shown count already equals totalCount nothing is fetched, and returning
            // false ends the endless loading.
            if (offset < newsletterResponse.meta.totalCount) {
                Response<Newsletter> response = requestManager.request(new NewslettersRequest(app, offset));
                // A null reply adds nothing and returns false.
                if (response != null) {
                    // Offset and total are refreshed from the latest reply before the next size
                    // check.
                    newsletterResponse.meta.offset = response.meta.offset;
                    newsletterResponse.meta.totalCount = response.meta.totalCount;
                    newsletterResponse.objects.addAll(response.objects);
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    protected void appendCachedData() {
        if (newsletterResponse != null) {
            // The cast requires the wrapped adapter to be a NewslettersAdapter.
            NewslettersAdapter adapter = (NewslettersAdapter) getWrappedAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        // The placeholder row shown at the bottom while a page is loading.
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

        Newsletter newsletter = (Newsletter)getItem(position);
        // When the item is null the header keeps its previous text.
        if (newsletter != null) {
            CharSequence headerChar = dateFormat.format(newsletter.date);
            holder.textView.setText(headerChar);
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        Newsletter newsletter = (Newsletter)getItem(i);
        // Newsletters with the same formatted date share a hash and so one header id; a null item
        // maps to 0.
        return newsletter != null ? dateFormat.format(newsletter.date).hashCode() : 0;
    }

    class HeaderViewHolder {
        TextView textView;
    }
}
