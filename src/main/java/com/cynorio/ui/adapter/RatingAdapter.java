/*
 * Renders rating entries, one row per entry, showing its rule, its charge time, its point value
 * and its expiry date and time. EndlessRatingAdapter casts its wrapped adapter to this class and
 * supplies headers by charge date, so the row itself shows only the charge time.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.json.Rating;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.List;

public class RatingAdapter extends ArrayAdapter<Rating> {

    /**
     * Two formats are used: the charge date is shown with the time format, and the expiry with the
     * combined date-and-time format.
     */
    private final DateFormat mTimeFormat = TimeUtils.getTimeFormat();
    private final DateFormat mDateTimeFormat = TimeUtils.getDateTimeFormat();

    public RatingAdapter(Context context, List<Rating> items) {
        super(context, R.layout.list_item_rating, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = ((LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_rating, null);
            holder = new ViewHolder();
            holder.eventTextView = (TextView) view.findViewById(R.id.rating_textView_event);
            holder.timeTextView = (TextView) view.findViewById(R.id.rating_textView_time);
            holder.pointsTextView = (TextView) view.findViewById(R.id.rating_textView_points);
            holder.expire = (TextView) view.findViewById(R.id.rating_textView_expire);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Rating item = getItem(position);
        holder.eventTextView.setText(item.rule);
        // Both chargeDate and expireDate must be non-null, because DateFormat cannot format null.
        holder.timeTextView.setText(mTimeFormat.format(item.chargeDate));
        // The point value is shown through String.valueOf, with no further number formatting.
        holder.pointsTextView.setText(String.valueOf(item.value));
        holder.expire.setText(mDateTimeFormat.format(item.expireDate));

        return view;
    }

    private class ViewHolder {
        TextView eventTextView;
        TextView timeTextView;
        TextView pointsTextView;
        TextView expire;
    }
}
