/*
 * Pages driver ratings into a wrapped list as the user scrolls, and shows one sticky header with
 * the logged-in driver's rank in the loaded rows. setRatingsResponse stores the response and scans
 * it for the login, which is read once from preferences, to find that rank. cacheInBackground
 * fetches the next page from an offset equal to the rows already shown and appends it.
 * appendCachedData then repeats the scan before making the wrapped adapter redraw.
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
import com.cynorio.http.request.DriversRatingsRequest;
import com.cynorio.json.DriverRating;
import com.cynorio.json.Response;

import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EndlessDriverRatingAdapter extends EndlessAdapter implements StickyListHeadersAdapter {
    /**
     * 1-based rank of the logged-in driver among the loaded ratings, or 0 while not found.
     */
    private int driverPosition = 0;

    private final App app;
    private final RequestManager requestManager;
    private final String callSign;

    private Response<DriverRating> ratingsResponse;

    public EndlessDriverRatingAdapter(Context context, ListAdapter wrapped) {
        super(context, wrapped, 0);

        this.app = (App) context.getApplicationContext();
        this.requestManager = app.getRequestManager();
        this.callSign = app.getPreferences().getLogin();
    }

    public void setRatingsResponse(Response<DriverRating> ratingsResponse) {
        this.ratingsResponse = ratingsResponse;
        driverPosition = 0;
        // A login at index 4 gives rank 5; if the login is absent from the loaded pages, the rank
        // stays 0.
        for (int i = 0; i < ratingsResponse.objects.size(); i++) {
            DriverRating rating = ratingsResponse.objects.get(i);
            if (rating.callSign.equals(callSign)) {
                driverPosition = i + 1;
                break;
            }
        }
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean changed = false;
        if (ratingsResponse != null) {
            int offset = getWrappedAdapter().getCount();
            // When the loaded count reaches totalCount no request is sent, and the false result
            // stops further loading.
            if (offset < ratingsResponse.meta.totalCount) {
                Response<DriverRating> response = requestManager.request(new DriversRatingsRequest(app, offset));
                // A null page changes nothing and leads to false.
                if (response != null) {
                    ratingsResponse.meta.offset = response.meta.offset;
                    ratingsResponse.meta.totalCount = response.meta.totalCount;
                    for (DriverRating driverRating : response.objects) {
                        ratingsResponse.objects.add(driverRating);
                    }
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    protected void appendCachedData() {
        if (ratingsResponse != null) {
            // The cast requires the wrapped adapter to be a DriverRatingAdapter.
            DriverRatingAdapter adapter = (DriverRatingAdapter) getWrappedAdapter();
            // Scanning again lets the header pick up the driver's rank once a later page
            // containing them arrives.
            setRatingsResponse(ratingsResponse);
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

        // The string resource is used as a format pattern, with driverPosition as its only
        // argument.
        holder.textView.setText(String.format(Locale.ENGLISH, app.getString(R.string.your_rating_position), driverPosition));

        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        // A constant id puts every row under the same single header.
        return 0;
    }

    class HeaderViewHolder {
        TextView textView;
    }
}
