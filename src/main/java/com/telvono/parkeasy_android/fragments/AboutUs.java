/*
 * Shows the about screen as a navigation-drawer fragment. onCreateView only inflates the layout.
 * onActivityCreated then finds the text views through the host activity and sets each one to open
 * the terms screen or an external page. On each resume it switches the host toolbar to a plain
 * text title and hides the credit bar. The external links use implicit ACTION_VIEW intents, so the
 * system chooses the app that opens each one.
 */
package com.telvono.parkeasy_android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.TnC_Activity;
import com.telvono.parkeasy_android.custom_activities.FragmentActivity;
import com.telvono.parkeasy_android.fragments.wrapper.NavigationDrawerFragment;

public class AboutUs extends NavigationDrawerFragment {

    Tracker mTracker;
    TextView versionName;
    TextView tnc;
    TextView website_text;
    TextView facebook_page_text;
    TextView google_playstore_text;



    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);

        return view;

    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set has option menu
        setHasOptionsMenu(true);


        // Setup version number
        versionName = (TextView) getActivity().findViewById(R.id.version_no);
        // The version label is a fixed literal, not read from the installed package, so it changes
        // only when this line does. The views are looked up through getActivity(), which works
        // because the fragment's layout is already attached to the activity by this callback. A
        // missing id would return null and make the setOnClickListener call throw.
        versionName.setText("4.6.5");

        // Setup TnC button
        tnc = (TextView) getActivity().findViewById(R.id.tnc_button);
        tnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trigger TnC on click
                trigger_tnc();
            }
        });

        // Setup website button
        website_text = (TextView) getActivity().findViewById(R.id.website_text);
        website_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trigger_website();
            }
        });

        // Setup Facebook button
        facebook_page_text = (TextView) getActivity().findViewById(R.id.follow_fb_button);
        facebook_page_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trigger_facebook_website();
            }
        });

        // Setup Google Playstore button
        google_playstore_text = (TextView) getActivity().findViewById(R.id.rate_playstore_button);
        google_playstore_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trigger_google_playstore_link();
            }
        });
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // These settings are reapplied on every resume, not once at creation, so returning to this
        // fragment restores the text title and the hidden credit bar.
        getContainerActivity().swapToolbarTitleStyle(FragmentActivity.ToolbarTitleStyle.TEXT);
        getContainerActivity().setCreditBarLayoutVisibility(View.GONE);
    }

    public void trigger_tnc() {
        // An explicit intent that opens the terms screen inside this app, started from the host
        // activity.
        Intent tnc_intent = new Intent(getActivity(), TnC_Activity.class);
        getActivity().startActivity(tnc_intent);
    }

    public void trigger_website() {
        Uri uri = Uri.parse("http://www.example-app.example");
        // startActivity throws ActivityNotFoundException if no installed app can handle this link.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void trigger_facebook_website() {
        Uri uri = Uri.parse("https://www.facebook.com/ExampleAppPage");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    // Trigger google play store website
    public void trigger_google_playstore_link() {
        // Points at the store listing for this app's own package id, which opens in the browser or
        // the store app.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.telvono.parkeasy_android");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
