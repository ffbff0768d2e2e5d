/*
 * Shows an ordered map of price entries as list rows, one per entry, with the key in the first
 * column and the value in the second. Rows follow the map's index order: getCount uses the map's
 * size, and getItem fetches the pair at a position through getByIndex, which getView then reads.
 */
package com.telvono.parkeasy_android.custom_view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.generic_class_interface.GenericPair;
import com.telvono.parkeasy_android.generic_class_interface.OrderedMap;

public class PriceListAdapter extends BaseAdapter {

    protected LayoutInflater inflater = null;
    private OrderedMap<String,String> priceBreakdown;

    public PriceListAdapter(Activity a, OrderedMap<String,String> priceBreakdown) {
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.priceBreakdown = priceBreakdown;
    }

    @Override
    public int getCount() {
        return priceBreakdown.size();
    }

    @Override
    public GenericPair<String, String> getItem(int position) {
        return priceBreakdown.getByIndex(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position is its id, so ids are not tied to the entries themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is ignored, so no text from
        // another row can remain.
        View rowView = inflater.inflate(R.layout.table_price_list_cell, null);

        TextView column1 = (TextView) rowView.findViewById(R.id.price_list_row3_column1);
        TextView column2 = (TextView) rowView.findViewById(R.id.price_list_row3_column2);

        column1.setText(getItem(position).getKey());
        column2.setText(getItem((position)).getObj());
        return rowView;
    }


}
