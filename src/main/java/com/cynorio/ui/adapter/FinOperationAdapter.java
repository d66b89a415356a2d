/*
 * Renders a list of financial operations, one row per operation, showing its time, its sum with
 * the currency, the balance after it and an optional comment. Rows follow the view-holder pattern:
 * a row is inflated once with its text views cached in the tag, and recycled rows only rebind
 * values.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.FinOperation;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class FinOperationAdapter extends ArrayAdapter<FinOperation> {

    private final DateFormat timeFormat = TimeUtils.getTimeFormat();
    /**
     * Read once from preferences in the constructor, so a later currency change shows only in a
     * newly created adapter.
     */
    private final String currency;

    public FinOperationAdapter(Context context, List<FinOperation> items) {
        super(context, R.layout.list_item_fin_operation, items);
        App app = (App) context.getApplicationContext();
        currency = app.getPreferences().getCurrency();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = ((LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_fin_operation, null);
            holder = new ViewHolder();
            holder.timeTextView = (TextView) view.findViewById(R.id.fin_operation_textView_time);
            holder.sumTextView = (TextView) view.findViewById(R.id.fin_operation_textView_sum);
            holder.balanceTextView = (TextView) view.findViewById(R.id.fin_operation_textView_balance);
            holder.commentTextView = (TextView) view.findViewById(R.id.fin_operation_textView_comment);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Only the time of day is shown for the operation date; the date itself is not part of the
        // row.
        FinOperation item = getItem(position);
        holder.sumTextView.setText(Format.formatDouble(item.getSum(), currency));
        holder.timeTextView.setText(timeFormat.format(item.operationDate));
        // Visibility is set on every bind, so a row with a null or empty comment hides the view
        // even when it is recycled from a row that showed one.
        holder.commentTextView.setVisibility(TextUtils.isEmpty(item.comment) ? View.GONE : View.VISIBLE);
        holder.commentTextView.setText(item.comment);
        // Produces the label, a colon and the amount; for example, a label L gives "L: " followed
        // by the amount. Unlike the sum, the balance is formatted without a currency. The fixed
        // locale only affects how the pattern is applied, not the localized label.
        holder.balanceTextView.setText(
                String.format(Locale.ENGLISH, "%s: %s", getContext().getString(R.string.balance), Format.formatDouble(item.getBalance()))
        );

        return view;
    }

    private class ViewHolder {
        TextView timeTextView;
        TextView sumTextView;
        TextView balanceTextView;
        TextView commentTextView;
    }
}
