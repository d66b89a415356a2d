/*
 * Shows one child per ParkingsAdapter item in a LinearLayout and rebuilds every child when the
 * adapter reports a change or invalidation. Each child's click listener carries that item's id and
 * forwards it to the registered OnParkingClickListener.
 */
package com.cynorio.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cynorio.ui.adapter.ParkingsAdapter;

public class DriverParkingsView extends LinearLayout {
    private ParkingsAdapter adapter;
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setupChildren();
        }

        @Override
        public void onInvalidated() {
            setupChildren();
        }
    };

    public DriverParkingsView(Context context) {
        super(context);
    }

    public DriverParkingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ParkingsAdapter adapter) {
        this.adapter = adapter;

        // A null adapter is accepted and leaves the view empty.
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataObserver);
        }

        setupChildren();
    }

    private void setupChildren() {
        removeAllViews();

        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // No views are recycled: convertView is passed as null, and all children were
                // removed first.
                View child = adapter.getView(i, null, this);
                // The id is captured when the child is built, so it matches the adapter as of the
                // last rebuild.
                child.setOnClickListener(new InternalOnClickListener(adapter.getItemId(i)));
                addView(child);
            }
        }
    }

    public void setClickListener(OnParkingClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private OnParkingClickListener clickListener;

    public interface OnParkingClickListener {
        void onClick(long id);
    }

    private class InternalOnClickListener extends ViewOnClickListener {
        long id;

        public InternalOnClickListener(long id) {
            this.id = id;
        }

        @Override
        public void onViewClick(View v) {
            // The listener is read at click time, so it may be set before or after the adapter.
            if (clickListener != null)
                clickListener.onClick(id);
        }
    }
}
