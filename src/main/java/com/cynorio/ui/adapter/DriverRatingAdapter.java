/*
 * Lists driver ratings, each row showing a 1-based rank, a call sign and a rating value. The row
 * whose call sign matches the logged-in login is highlighted. That login is read once from the app
 * preferences in the constructor, so a later change shows only in a newly built adapter.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.DriverRating;

import java.util.List;
import java.util.Locale;

public class DriverRatingAdapter extends ArrayAdapter<DriverRating> {
    private final String callSign;

    public DriverRatingAdapter(Context context, List<DriverRating> items) {
        super(context, R.layout.list_item_driver_rating, items);

        App app = (App) context.getApplicationContext();
        callSign = app.getPreferences().getLogin();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_driver_rating, null);

            holder = new ViewHolder();
            holder.positionTextView = (TextView) convertView.findViewById(R.id.driver_rating_textView_position);
            holder.callSignTextView = (TextView) convertView.findViewById(R.id.driver_rating_textView_call_sign);
            holder.valueTextView = (TextView) convertView.findViewById(R.id.driver_rating_textView_value);

            convertView.setTag(holder);
        } else { // Recycle existing view
            holder = (ViewHolder) convertView.getTag();
        }

        DriverRating driverRating = getItem(position);
        // A null item leaves the row's views as they were.
        if (driverRating != null) {
            // The rank is position plus one, so the first row reads 1; Locale.ENGLISH keeps the
            // digits the same whatever the device locale.
            holder.positionTextView.setText(String.format(Locale.ENGLISH, "%d", position + 1));
            holder.callSignTextView.setText(driverRating.callSign);
            holder.valueTextView.setText(String.format(Locale.ENGLISH, "%d", driverRating.rating));
            // Other rows are reset to transparent, so a recycled row that was highlighted does not
            // keep its green.
            convertView.setBackgroundColor(driverRating.callSign.equals(callSign) ? Color.parseColor("#81C784") : Color.TRANSPARENT);
            convertView.requestFocus();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView positionTextView;
        TextView callSignTextView;
        TextView valueTextView;
    }
}
