// Stand-in for ActiveAndroid's ModelAdapter: an ArrayAdapter over models whose item ids are the
// models' row ids.
package com.activeandroid.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModelAdapter<T extends Model> extends ArrayAdapter<T> {

    public ModelAdapter(Context context, int resource) {
        this(context, resource, new ArrayList<T>());
    }

    public ModelAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    // Replaces the items (in the list the adapter was made with) and notifies once.
    public void setData(Collection<? extends T> data) {
        List<T> items = data != null ? new ArrayList<T>(data) : new ArrayList<T>();
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        return item != null && item.getId() != null ? item.getId() : -1;
    }
}
