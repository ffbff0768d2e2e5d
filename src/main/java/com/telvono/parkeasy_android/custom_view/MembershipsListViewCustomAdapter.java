/*
 * Adapts a list of JSON membership objects for a ListView: one row per object, with four text
 * fields filled by key. The list is kept by reference, so the count and rows follow the caller's
 * list once the view refreshes.
 */
package com.telvono.parkeasy_android.custom_view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvono.parkeasy_android.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lists the user's memberships, one MembershipInfoList object per row: MembershipName,
 * LocationName, ValidUntil and Status. A missing field shows as empty text.
 */
public class MembershipsListViewCustomAdapter extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * Not copied: changes the caller makes show after notifyDataSetChanged.
     */
    ArrayList<JSONObject> memberships;

    public MembershipsListViewCustomAdapter(Activity activity, ArrayList<JSONObject> memberships) {
        this.memberships = memberships;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return memberships.size();
    }

    @Override
    public Object getItem(int position) {
        return memberships.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift whenever the list changes order or size.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every field is set again below, so no text from its
        // earlier membership remains.
        View mView = convertView != null ? convertView : inflater.inflate(R.layout.component_membership_item, parent, false);
        JSONObject membership = memberships.get(position);

        ((TextView) mView.findViewById(R.id.membership_name_text_view)).setText(membership.optString("MembershipName"));
        ((TextView) mView.findViewById(R.id.membership_location_text_view)).setText(membership.optString("LocationName"));
        ((TextView) mView.findViewById(R.id.membership_valid_until_text_view)).setText(membership.optString("ValidUntil"));
        ((TextView) mView.findViewById(R.id.membership_status_text_view)).setText(membership.optString("Status"));
        return mView;
    }
}
