/*
 * Supplies a spinner with companies, led by a prompt entry. setData copies the given companies one
 * slot up into a new array and puts a prompt with id 0 in slot 0, and the count, item and id
 * methods read that array. getView and getDropDownView both call one private binder and differ
 * only in the layout they pass: the closed spinner layout or the drop-down layout.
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
import com.cynorio.json.Company;

public class CompanyAdapter extends ArrayAdapter<Company> implements SpinnerAdapter {
    /**
     * Empty until setData runs, so the spinner starts with no rows.
     */
    private Company[] companies = new Company[0];
    private final LayoutInflater mLayoutInflater;

    public CompanyAdapter(Context context) {
        super(context, 0);
        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * data must not be null. Two companies give length 3, with the prompt at 0 and the companies
     * at 1 and 2.
     */
    public void setData(Company[] data) {
        Company[] companies = new Company[data.length + 1];
        System.arraycopy(data, 0, companies, 1, data.length);
        Company company = new Company();
        company.id = 0;
        company.name = String.format("--- %s ---", getContext().getString(R.string.select_company));
        companies[0] = company;
        this.companies = companies;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return companies.length;
    }

    @Override
    public Company getItem(int position) {
        return companies[position];
    }

    @Override
    public long getItemId(int position) {
        // Returns the company's id, so the prompt row reports 0.
        return companies[position].id;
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
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else { // Recycle existing view
            holder = (ViewHolder) convertView.getTag();
        }

        Company item = getItem(position);
        // A null item shows an empty label instead of a name.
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
