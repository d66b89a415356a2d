/*
 * Backs a spinner of payment types from its own list instead of ArrayAdapter's internal one. The
 * base adapter is created empty, and count, item, position and id are all answered from the list
 * given to setData. The collapsed spinner view and its drop-down rows share one private binding
 * routine that differs only in the layout it inflates.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.db.PaymentType;

import java.util.ArrayList;
import java.util.List;

public class PaymentTypeAdapter extends ArrayAdapter<PaymentType> {

    /**
     * Starts empty, so getCount is 0 before setData. setData then stores the caller's list itself.
     */
    private List<PaymentType> paymentTypes = new ArrayList<>();
    private final LayoutInflater mLayoutInflater;

    public PaymentTypeAdapter(Context context) {
        super(context, 0);
        mLayoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the whole list and refreshes the spinner. Passing null would make the next getCount
     * fail, so an empty list is the way to clear it.
     */
    public void setData(List<PaymentType> objects) {
        paymentTypes = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return paymentTypes.size();
    }

    @Override
    public PaymentType getItem(int position) {
        return paymentTypes.get(position);
    }

    @Override
    public int getPosition(PaymentType item) {
        // Returns -1 when the type is not in the list, following List.indexOf, which compares with
        // PaymentType's equals.
        return paymentTypes.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the payment type's own id, not its position.
        return paymentTypes.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return getView(position, view, R.layout.spinner_item, parent);
    }

    /**
     * Both layouts must contain a TextView with id android.R.id.text1, which the holder caches on
     * first inflation.
     */
    private View getView(int position, View view, int res, ViewGroup parent){
        ViewHolder holder;
        if (view == null) {
            view = mLayoutInflater.inflate(res, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(android.R.id.text1);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        PaymentType paymentType = getItem(position);
        // A null entry in the list shows as empty text instead of failing.
        holder.textView.setText(paymentType != null ? paymentType.name : "");
        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return getView(position, view, R.layout.spinner_dropdown_item, parent);
    }

    static class ViewHolder {
        TextView textView;
    }

}
