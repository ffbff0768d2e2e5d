/*
 * Adapts a list of ShareItemObject entries into rows that show each app's name beside its icon.
 * The constructor copies the entries and caches an inflater. getView then inflates a fresh row for
 * each position and fills it from the matching entry.
 */
package com.telvono.parkeasy_android.custom_view.share_adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvono.parkeasy_android.R;

import java.util.ArrayList;
import java.util.List;

public class ArrayAdapterWithIcon extends BaseAdapter {

    private Activity activity;
    private List<ShareItemObject> mArrayList = new ArrayList<>();
    private LayoutInflater inflater = null;

    public ArrayAdapterWithIcon(Activity activity, List<ShareItemObject> pArrayList) {
        this.activity = activity;
        // Copies element by element, so later changes to the caller's list do not reach the
        // adapter.
        for (int i = 0; i < pArrayList.size(); i++) {
            mArrayList.add(pArrayList.get(i));
        }

        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public ShareItemObject getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Each call inflates a new row, and the recycled view argument is discarded.
        view = inflater.inflate(R.layout.component_share_item, viewGroup, false);
        // Despite its name, removeButton is the text view that receives the app name.
        TextView removeButton = (TextView) view.findViewById(R.id.item_share_text);
        ImageView coverImage = (ImageView) view.findViewById(R.id.item_share_image);
        removeButton.setText(mArrayList.get(position).getAppName());
        coverImage.setImageDrawable(mArrayList.get(position).getAppImage());
        return view;
    }
}
