/*
 * Binds StoreItem records to list rows showing name, description and, in the third text field, the
 * item's operationDatetime formatted with the shared TimeUtils date-time format. getView reuses
 * recycled rows through a ViewHolder kept as the row's tag, so the three findViewById lookups
 * happen only once for each inflated row.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.StoreItem;
import com.cynorio.utils.TimeUtils;

import java.util.List;

public class StoreArchiveAdapter extends ArrayAdapter<StoreItem> {

    public StoreArchiveAdapter(Context context, List<StoreItem> storeItems) {
        // The layout id given to super is used only by ArrayAdapter's default getView, which is
        // overridden here, so rows actually come from list_item_store.
        super(context, R.layout.list_item_rating, storeItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        App app = (App) getContext().getApplicationContext();
        app.getPreferences().getCurrency();

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // A row is inflated only when the list has no recycled view to hand back; the holder
            // built next is stored as its tag so later calls skip the lookups.
            convertView = inflater.inflate(R.layout.list_item_store, null);

            holder = new ViewHolder();
            holder.storeItemNameTextView = (TextView) convertView.findViewById(
                    R.id.store_item_textView_name);
            holder.storeItemDescriptionTextView = (TextView) convertView.findViewById(
                    R.id.store_item_textView_description);
            holder.storeItemPriceTextView = (TextView) convertView.findViewById(
                    R.id.store_item_textView_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final StoreItem storeItem = getItem(position);

        holder.storeItemNameTextView.setText(storeItem.name);
        holder.storeItemDescriptionTextView.setText(storeItem.description);
        // The field named for price receives the operation date and time, formatted with the
        // DateFormat that TimeUtils returns.
        holder.storeItemPriceTextView.setText(
                TimeUtils.getDateTimeFormat().format(storeItem.operationDatetime));

        return convertView;
    }

    /**
     * Caches the three TextViews of one inflated row so rebinding only sets text.
     */
    private class ViewHolder {
        TextView storeItemNameTextView;
        TextView storeItemDescriptionTextView;
        TextView storeItemPriceTextView;
    }

}
