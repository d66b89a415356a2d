/*
 * Feeds a spinner with cities and puts a prompt row before the real entries. setData builds a new
 * array with the prompt at index 0 and the given cities shifted up one place, and every count,
 * item, id and position lookup reads that array. The closed spinner and its drop-down share one
 * binding method; only the inflated layout differs.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.json.City;

public class CityAdapter extends ArrayAdapter<City> implements SpinnerAdapter {
    /**
     * Zero-length until setData runs, so the spinner starts with no rows.
     */
    private City[] cities = new City[0];
    private final LayoutInflater mLayoutInflater;

    public CityAdapter(Context context) {
        super(context, 0);
        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * data must not be null. Three cities give an array of length 4, with the prompt at 0 and the
     * cities at 1 to 3; an empty array leaves only the prompt.
     */
    public void setData(City[] data) {
        City[] cities = new City[data.length + 1];
        System.arraycopy(data, 0, cities, 1, data.length);
        City city = new City();
        // Id 0 marks the prompt row, so getItemId(0) returns 0.
        city.id = 0;
        city.name = String.format("--- %s ---", getContext().getString(R.string.select_city));
        cities[0] = city;
        this.cities = cities;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cities.length;
    }

    @Override
    public City getItem(int position) {
        return cities[position];
    }

    @Override
    public int getPosition(City item) {
        for (int i = 0; i < cities.length; i++) {
            if (item.equals(cities[i]))
                return i;
        }
        // Compares each entry with equals and returns -1 when the city is absent.
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return cities[position].id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, android.R.layout.simple_spinner_item, parent);
    }

    private View getView(int position, View convertView, final int res, ViewGroup parent) {
        ViewHolder holder;

        if (null == convertView) {
            convertView = mLayoutInflater.inflate(res, parent, false);

            holder = new ViewHolder();
            // Both layouts must contain a TextView with id android.R.id.text1, which shows the
            // name.
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else { // Recycle existing view
            holder = (ViewHolder) convertView.getTag();
        }

        City item = getItem(position);
        holder.textView.setText((item != null) ? item.name : "");

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, R.layout.spinner_dropdown_item, parent);
    }

    static class ViewHolder {
        TextView textView;
    }
}
