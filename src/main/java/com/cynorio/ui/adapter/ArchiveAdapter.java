/*
 * Shows archived orders as list rows with address, time and state, reading straight from the list
 * passed to the constructor. Each row keeps its three text views in a holder stored as the view
 * tag, so a recycled row skips the lookups.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.json.ArchiveOrder;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.List;

public class ArchiveAdapter extends ArrayAdapter<ArchiveOrder> {
    private final DateFormat mTimeFormat;

    public ArchiveAdapter(Context context, List<ArchiveOrder> orders) {
        super(context, R.layout.list_item_order, orders);
        // One formatter is built here and reused for every row's time.
        mTimeFormat = TimeUtils.getTimeFormat();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no row is free for reuse, so one is inflated and given a
        // holder; otherwise the holder set below is read back from the tag.
        if (convertView == null) {
            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_order, null);

            holder = new ViewHolder();
            holder.addressTextView = (TextView) convertView.findViewById(R.id.order_textView_address);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.order_textView_time);
            // The view with the company id is the one that shows the order state.
            holder.statusTextView = (TextView) convertView.findViewById(R.id.order_textView_company);

            convertView.setTag(holder);
        } else { // Recycle existing view
            holder = (ViewHolder) convertView.getTag();
        }

        ArchiveOrder order = getItem(position);
        holder.addressTextView.setText(order.address);
        holder.timeTextView.setText(mTimeFormat.format(order.date));
        holder.statusTextView.setText(order.state);
        // Visibility is set on every bind, so the state shows whatever a recycled row held before.
        holder.statusTextView.setVisibility(View.VISIBLE);
        return convertView;
    }

    private class ViewHolder {
        TextView addressTextView;
        TextView timeTextView;
        TextView statusTextView;
    }
}
