/*
 * Shows a PriceListAdapter's ordered map in a larger two-column cell, pairing each entry's key
 * with its value row by row.
 */
package com.telvono.parkeasy_android.custom_view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.generic_class_interface.OrderedMap;

public class LargePriceListAdapter extends PriceListAdapter {

    public LargePriceListAdapter(Activity activity, OrderedMap<String, String> map){
        super(activity, map);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // A fresh cell is inflated on every call, ignoring the recycled view; the inflater comes
        // from PriceListAdapter.
        view = inflater.inflate(R.layout.table_time_elapsed_price_list_cell, null);

        // top column
        TextView column1 = (TextView) view.findViewById(R.id.price_list_row3_column1);
        TextView column2 = (TextView) view.findViewById(R.id.price_list_row3_column2);
        // getItem gives the entry at this position, with its key going to the first column and its
        // value to the second.
        column1.setText((CharSequence) getItem(position).getKey());
        column2.setText((CharSequence) getItem(position).getObj());

        return view;
    }
}
