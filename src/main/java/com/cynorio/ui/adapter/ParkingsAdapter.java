/*
 * Lists parkings with each parking's name, a driver queue rendered from HTML, a driver count and a
 * position that appears only when the info reports it as parked. Queue data lives in a separate
 * map keyed by parking id, supplied after construction with setParkingDriversMap. getView looks
 * each parking up in that map and falls back to a default info object, so rows can render before
 * the map arrives. Items, ids and rows are all read from the list passed to the constructor.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.widget.ModelAdapter;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Parking;

import java.util.List;
import java.util.Map;

public class ParkingsAdapter extends ModelAdapter<Parking> {

    private final Context mContext;

    private final int mResourceId;
    /**
     * Parsed from the stored login in the constructor. A login that is not an integer makes
     * Integer.parseInt throw, so construction fails.
     */
    private final Integer mDriverId;

    Map<Integer, Parking.Info> mParkingDriversMap;
    private List<Parking> mParkings;

    public ParkingsAdapter(Context context, List<Parking> items) {
        super(context, R.layout.list_item_parking, items);

        mContext = context;
        mResourceId = R.layout.list_item_parking;
        mParkings = items;

        App app = (App) context.getApplicationContext();
        mDriverId = Integer.parseInt(app.getPreferences().getLogin());
    }

    /**
     * Only stores the map and does not notify the list. Visible rows show the new data after the
     * list next redraws them.
     */
    public void setParkingDriversMap(Map<Integer, Parking.Info> map) {
        mParkingDriversMap = map;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the list given to the constructor, the same list that getView reads.
        return mParkings.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = vi.inflate(mResourceId, null);
            holder = new ViewHolder();
            holder.nameTextView = (TextView) view.findViewById(R.id.parking_textView_name);
            holder.queueTextView = (TextView) view.findViewById(R.id.parking_textView_queue);
            holder.positionTextView = (TextView) view.findViewById(R.id.parking_textView_position);
            holder.countTextView = (TextView) view.findViewById(R.id.parking_textView_count);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Parking parking = mParkings.get(position);

        holder.nameTextView.setText(parking.name);

        Parking.Info info;
        // Without any map, a default Info built from the context is used. When the map exists but
        // has no entry for this parking, the no-argument Info is used instead.
        if (mParkingDriversMap != null) {
            info = mParkingDriversMap.get(parking.parkingId);
        } else {
            info = new Parking.Info(getContext());
        }

        if (info == null) {
            info = new Parking.Info();
        }

        // The drivers string is parsed as HTML, so markup in it is rendered rather than shown as
        // text.
        holder.queueTextView.setText(Html.fromHtml(info.getDriversString()));

        int count = info.getCount();
        // A count of 3 yields "3: " so that the queue text follows it; a count of 0 yields just
        // "0".
        holder.countTextView.setText(String.valueOf(count) + (count > 0 ? ": " : ""));
        // The position is cleared when the info is not parked, so a recycled row does not keep an
        // old number.
        holder.positionTextView.setText(info.isParked() ? String.valueOf(info.getPosition()) : "");

        return view;
    }

    static class ViewHolder {
        TextView nameTextView;
        TextView queueTextView;
        TextView positionTextView;
        TextView countTextView;
    }

}
