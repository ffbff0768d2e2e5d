/*
 * Backs a list view whose rows are area headers or zone entries, each described by a
 * LocationPickerCell. The constructor copies the given cells into the adapter's own list and
 * caches a LayoutInflater. getView reads the row's type through getCellType, inflates the matching
 * layout and fills in the name. When the reservation types mention "EV" or "Sharge", it also
 * attaches a charging icon sized to the text line height. Item ids are just positions.
 */
package com.telvono.parkeasy_android.custom_view.mall_picker_custom_list_view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.debug.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationPickerAdapter extends BaseAdapter {

    private static final String TAG = "LocationPickerAdapter";

    private Activity activity;
    /**
     * Holds a separate list of the caller's cells, so adding or removing items in the original
     * list later does not change what this adapter shows.
     */
    private List<LocationPickerCell> fullList = new ArrayList<>();
    private LayoutInflater inflater = null;

    public LocationPickerAdapter(Activity activity, List<LocationPickerCell> mallAreaPickerCells) {
        this.activity = activity;
        fullList.addAll(mallAreaPickerCells);
        // The inflater is fetched once here and reused by every getView call.
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return fullList.size();
    }

    @Override
    public Object getItem(int position) {

        return fullList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids follow the row's place rather than the cell
        // itself.
        return position;
    }

    public int getCellType(int pos){
       return fullList.get(pos).getCellType();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        TextView zoneCellText;
        TextView areaCellText;
        // A new row is inflated on each call, so for area and zone cells the recycled view passed
        // in is replaced rather than reused.
        switch (getCellType(position)){
            case LocationPickerCell.AREA:
                view = inflater
                        .inflate(R.layout.list_location_picker_area_cell, viewGroup, false);
                areaCellText = view.findViewById(R.id.area_text);
                areaCellText.setText(fullList.get(position).getArea().getName());
                // Either marker in the area's reservation type list adds the icon; an area without
                // them keeps plain text.
                if (fullList.get(position).getArea().getReservationTypeList().contains("EV") || fullList.get(position).getArea().getReservationTypeList().contains("Sharge")){
                    Drawable drawable = activity.getResources().getDrawable(R.drawable.ev_charging_icon);
                    // setCompoundDrawables needs bounds already set, so the icon is scaled to the
                    // text line height with its aspect ratio kept, using integer division: a 48x64
                    // icon with a 40 px line height gets bounds 30x40.
                    drawable.setBounds(0,0,drawable.getIntrinsicWidth() * areaCellText.getLineHeight() / drawable.getIntrinsicHeight(),areaCellText.getLineHeight());
                    areaCellText.setCompoundDrawables(null,null,drawable,null);
                }
                break;
            case LocationPickerCell.ZONE:
                view = inflater
                        .inflate(R.layout.list_location_picker_zone_cell, viewGroup, false);
                zoneCellText = view.findViewById(R.id.zone_text);
                zoneCellText.setText(fullList.get(position).getZone().getLocationName());
                // Zone rows run the same marker test, but against the zone's own reservation type
                // value.
                if (fullList.get(position).getZone().getReservationType().contains("EV") || fullList.get(position).getZone().getReservationType().contains("Sharge")){
                    Drawable drawable = activity.getResources().getDrawable(R.drawable.ev_charging_icon);
                    drawable.setBounds(0,0,drawable.getIntrinsicWidth() * zoneCellText.getLineHeight() / drawable.getIntrinsicHeight(),zoneCellText.getLineHeight());
                    zoneCellText.setCompoundDrawables(null,null,drawable,null);
                }
                break;
            default:
                // An unknown type is only logged, and the view passed in is returned as it came,
                // which may be null.
                Log.wtf(TAG, "No such cell type in mall picker");
        }

        return view;
    }
}
