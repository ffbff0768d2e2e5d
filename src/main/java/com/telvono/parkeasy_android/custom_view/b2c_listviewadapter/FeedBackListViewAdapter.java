/*
 * Shows a list of feedback options, each row a text and a checkbox, and lets the user toggle an
 * option by tapping anywhere on its row. The tap writes the new state back into the matching
 * B2CFeedback object, then passes the row's position to an optional listener.
 */
package com.telvono.parkeasy_android.custom_view.b2c_listviewadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;

import java.util.ArrayList;
import java.util.List;

public class FeedBackListViewAdapter  extends  BaseAdapter{

    /**
     * The constructor copies element references into this list, so later adds or removals in the
     * caller's list do not change the rows. Checked changes still show in the shared B2CFeedback
     * objects.
     */
    private List<B2CFeedback> mArrayList = new ArrayList<B2CFeedback>();
    private Activity activity;
    private LayoutInflater inflater = null;
    private AsyncResult<Integer> itemClickListenerCallback ;
    int selectedPosition = 0;

    public FeedBackListViewAdapter(Activity a, List<B2CFeedback> feedBackList) {
        activity = a;
        for(int i = 0; i < feedBackList.size(); i++){
            mArrayList.add(feedBackList.get(i));
        }
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public B2CFeedback getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only one listener is kept and a later call replaces it; with none set, taps still toggle but
     * report nothing.
     */
    public void setOnItemClickListener(AsyncResult<Integer> listener){
        itemClickListenerCallback = listener;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = inflater.inflate(R.layout.component_b2c_feedback_item, parent, false);
        TextView feedBack = (TextView) vi.findViewById(R.id.item_feedback_text);
        feedBack.setText(mArrayList.get(position).getFeedBackText());
        CheckBox checkBox = (CheckBox) vi.findViewById(R.id.item_feedback_checkbox);
        checkBox.setChecked(mArrayList.get(position).isChecked());
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is toggled first and its new state is then saved to the item, so a
                // rebuilt row shows the same state.
                checkBox.setChecked(!checkBox.isChecked());
                mArrayList.get(position).setChecked(checkBox.isChecked());
                if(itemClickListenerCallback != null){
                    itemClickListenerCallback.onComplete(position);
                }
            }
        });

        return vi;
    }

}
