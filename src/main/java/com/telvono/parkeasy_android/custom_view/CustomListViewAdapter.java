/*
 * Feeds a ListView from parallel string arrays, one array per column. getCount takes the row count
 * from the first array, and getView picks a one- or two-column row layout by how many titles were
 * passed. It then fills column N from array N at the same position.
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

public class CustomListViewAdapter extends BaseAdapter {

    private String[][] contents;
    private String[] titles;
    private Activity activity;
    private LayoutInflater inflater=null;

    public CustomListViewAdapter(Activity activity, String[] titles, String[]... contents){
        this.activity = activity;
        this.titles = titles;
        this.contents = contents;
        inflater = ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Only the first array sets the row count, so with two titles the second array must be at
        // least as long, or getView fails when it indexes it.
        return contents[0].length;
    }

    @Override
    public Object getItem(int position) {
        // The item is just its position, boxed as an Integer, not the row's strings.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        // Titles are used only for their count, which picks the layout, and a new row is inflated
        // on each call rather than reusing convertView.
        switch (titles.length) {
            case 1: {
                view = inflater.inflate(R.layout.zkiv_p2p_one_textview_listview_layout, null);

                // top column
                TextView column1 = (TextView) view.findViewById(R.id.one_column_list_view_column1);
                column1.setText(contents[0][position]);
            }break;

            case 2: {
                view = inflater.inflate(R.layout.zkiv_p2p_twotextview_listview_layout, null);

                // top column
                TextView column1 = (TextView) view.findViewById(R.id.list_view_column1);
                TextView column2 = (TextView) view.findViewById(R.id.list_view_column2);
                column1.setText(contents[0][position]);
                column2.setText(contents[1][position]);
                column2.setSelected(true);
            }break;
        }

        return view;
    }
}
