/*
 * Acts as a fragment page whose start button and checkbox appear only when the host activity's
 * intent carries a "loading_page" extra. Start opens MainActivity with all of the host intent's
 * extras, sends a Google Analytics event whose label depends on the checkbox, and closes the host
 * activity. When the box is checked, it also stores a preference marking that the first run has
 * passed. The views are looked up through the activity, so this setup waits until
 * onActivityCreated, when the layout is in the activity's hierarchy.
 */
package com.telvono.parkeasy_android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telvono.parkeasy_android.custom_activities.ParkeasyApplication;

public class HTW_page3 extends Fragment {
    Button start_button;
    CheckBox tutorial_checkbox;
    String loading_page;
    /**
     * Fetched again from the application on each click.
     */
    Tracker mTracker;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.zkiv_page3, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loading_page =  getActivity().getIntent().getStringExtra("loading_page");
        // Looked up in the activity, not the fragment's own view; a null result here would fail at
        // the visibility calls below.
        start_button = (Button) getActivity().findViewById(R.id.start_button);
        tutorial_checkbox = (CheckBox) getActivity().findViewById(R.id.tutorial_checkbox);

        // Only the extra's presence matters; its value is never read.
        if(loading_page != null){

            // Only GONE is switched; an INVISIBLE button stays invisible.
            if(start_button.getVisibility() == View.GONE){
                start_button.setVisibility(View.VISIBLE);
            }

            if(tutorial_checkbox.getVisibility() == View.GONE){
                tutorial_checkbox.setVisibility(View.VISIBLE);
            }

        }else{

            // Only VISIBLE is switched, leaving INVISIBLE views as they are.
            if(start_button.getVisibility() == View.VISIBLE){
                start_button.setVisibility(View.GONE);
            }

            if(tutorial_checkbox.getVisibility() == View.VISIBLE){
                tutorial_checkbox.setVisibility(View.GONE);
            }

        }

        start_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // A page LoadingPage was asked to open (Url, ReservationId) goes on with it.
                intent.putExtras(getActivity().getIntent());
                // Starts MainActivity with FLAG_ACTIVITY_NEW_TASK before the host activity
                // finishes, on either branch.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                if(tutorial_checkbox.isChecked()){
                    ParkeasyApplication application = (ParkeasyApplication) getActivity().getApplication();
                    mTracker = application.getDefaultTracker();
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Landing Page_Button")
                            .setAction("Press")
                            .setLabel("Check Disable Tutorial and Click Let's Get Started")
                            .build());
                    // The checked box writes "first_time" = "not_first_time" to the private
                    // "first_time_p2p" file. commit writes synchronously, so the value is saved
                    // before the activity finishes.
                    SharedPreferences pref = getActivity().getSharedPreferences("first_time_p2p", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("first_time", "not_first_time");
                    editor.commit();
                    getActivity().finish();
                }else{
                    ParkeasyApplication application = (ParkeasyApplication) getActivity().getApplication();
                    mTracker = application.getDefaultTracker();
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Landing Page_Button")
                            .setAction("Press")
                            .setLabel("Never Check Disable Tutorial and Click Let's Get Started")
                            .build());
                    // Unchecked, no preference is written; only the event label differs before
                    // finishing.
                    getActivity().finish();
                }

            }
        });
    }


}
