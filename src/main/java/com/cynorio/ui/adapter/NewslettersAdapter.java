/*
 * List adapter that renders each Newsletter as a row with title, time and text, reusing recycled
 * rows through a ViewHolder stored in the row's tag.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.json.Newsletter;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.List;

public class NewslettersAdapter extends ArrayAdapter<Newsletter> {
    private final DateFormat timeFormat;

    public NewslettersAdapter(Context context, List<Newsletter> newsletters) {
        super(context, R.layout.list_item_newsletter, newsletters);
        // The format is fetched once and reused for every row.
        timeFormat = TimeUtils.getTimeFormat();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only new rows are inflated and searched for their views; a recycled row brings its
        // holder along in its tag.
        if (convertView == null) {
            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_newsletter, null);

            holder = new ViewHolder();
            holder.titleTextView = (TextView) convertView.findViewById(R.id.newsletter_item_textView_title);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.newsletter_item_textView_time);
            holder.textTextView = (TextView) convertView.findViewById(R.id.newsletter_item_textView_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Newsletter newsletter = getItem(position);
        // An empty or null title falls back to the generic newsletter caption.
        holder.titleTextView.setText(TextUtils.isEmpty(newsletter.title)
                ? getContext().getString(R.string.newsletter) : newsletter.title);
        // The important icon goes at the right only for newsletters that must be read; 0 clears an
        // icon left on a recycled row.
        holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                newsletter.readRequired ? R.drawable.ic_important : 0, 0);
        // A missing date gives an empty time, which also clears text left from a recycled row.
        holder.timeTextView.setText(newsletter.date != null ? timeFormat.format(newsletter.date) : "");
        holder.textTextView.setText(newsletter.text);

        return convertView;
    }

    private class ViewHolder {
        TextView titleTextView;
        TextView timeTextView;
        TextView textTextView;
    }
}
