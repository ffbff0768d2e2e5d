/*
 * Reads the zone saved from the landing page, shows its name, and wires the navigate button to
 * send the zone's entrance coordinate. With no saved zone, it shows a prompt instead.
 */
package com.telvono.parkeasy_android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.telvono.parkeasy_android.custom_activities.CustomActivity;
import com.telvono.parkeasy_android.entities.Zone;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.os.System;

/**
 * "Take me here": shows the zone chosen on the landing page and hands its entrance coordinate to
 * the navigation apps.
 */
public class ShowMapActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_map);

        Toolbar toolbar = findViewById(R.id.toolbar_show_map);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Null when nothing was saved; final so the click listener can capture it.
        final Zone zone = SharedPref.getB2cLocation(this);
        TextView zoneName = findViewById(R.id.show_map_zone_name);
        Button navigateButton = findViewById(R.id.show_map_navigate_button);
        if (zone == null) {
            zoneName.setText("Pick a parking location first.");
            // Returning here skips the listener, so a disabled button has nothing to run either.
            navigateButton.setEnabled(false);
            return;
        }
        zoneName.setText(zone.getLocationName());
        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // System is the app's own os.System class from the imports, not java.lang.System.
                System.shareCoordinate(ShowMapActivity.this, zone.getEntranceCoordinate());
            }
        });
    }
}
