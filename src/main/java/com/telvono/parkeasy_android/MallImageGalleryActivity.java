/*
 * Shows one stored parking photo full screen under a title, taking the title, image id, zone id,
 * coordinate and source page from the launching intent. The navigate link tracks an event chosen
 * by the source page, then shares a target coordinate through the app's System helper. The close
 * button only finishes the activity.
 */
package com.telvono.parkeasy_android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telvono.parkeasy_android.custom_view.TouchImageView;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.Photo;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.helpers.LocationHelper;
import com.telvono.parkeasy_android.helpers.database.helper.PhotoDatabaseHelper;
import com.telvono.parkeasy_android.helpers.zone_data.ZoneDataManager;
import com.telvono.parkeasy_android.utils.LatLngProcessor;

public class MallImageGalleryActivity extends AppCompatActivity {
    private static final String TAG = "MallImageGalleryActivity";
    TextView mallTitleTextView;
    TextView navigatetoParkingTextView;
    TouchImageView galleryImageView;
    ImageButton closeGalleryButton;
    String whichPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        Log.v(TAG, "page created");

        Intent intent = getIntent();
        String title = intent.getStringExtra("Title");
        String imageId = intent.getStringExtra("ImageId");
        String zoneId = intent.getStringExtra("ZoneId");
        // 0 is the default when an extra is missing, and the click handler treats 0 as no
        // coordinate given.
        double lat = intent.getDoubleExtra("Latitude", 0);
        double lng = intent.getDoubleExtra("Longitude", 0);
        whichPage = intent.getStringExtra("WhichPage");

        closeGalleryButton = findViewById(R.id.closeGalleryButton);
        mallTitleTextView = findViewById(R.id.mallTitleTextView);
        galleryImageView = findViewById(R.id.galleryImageView);
        navigatetoParkingTextView = findViewById(R.id.navigatetoParkingTextView);

        mallTitleTextView.setText(title);
        // With no image id, or no photo stored under it in the ParkeasyBayImages database, the
        // image view keeps whatever the layout shows.
        if (imageId != null) {
            Photo photo = PhotoDatabaseHelper.getInstance(this, "ParkeasyBayImages").read(imageId);
            if (photo != null) {
                galleryImageView.setImageBitmap(photo.getBitmap());
            }
        }

        closeGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        navigatetoParkingTextView.setText(R.string.outdoor_navigation_underlined_text);
        navigatetoParkingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is tracked or shared unless the launching intent named a source page.
                if(whichPage != null){
                    LatLngProcessor.Coordinate target = LocationHelper.getLastKnownCoordinate(MallImageGalleryActivity.this);
                    // The passed coordinate replaces the last known location only when both values
                    // are non-zero. For example, lat 3.1 with lng 0 falls back to the last known
                    // location.
                    if (lat != 0 && lng != 0) {
                        target = new LatLngProcessor.Coordinate(lat, lng);
                    }
                    MixPanel.addParameter("MallId", zoneId);
                    MixPanel.addParameter("GPSLocation", target.toString());
                    // Only B2C_Page and the two Act_Nav pages track an event; any other page name
                    // still shares the coordinate.
                    if (whichPage.equals("B2C_Page")) {
                        MixPanel.track(MallImageGalleryActivity.this, MixPanel.BasicEventName.B2C_PAGE_USER_NAV_TO_ENT_IMAGE_GALLERY);
                    } else if (whichPage.equals("Act_Nav_Outdoor_Page") || whichPage.equals("Act_Nav_Indoor_Page")) {
                        MixPanel.track(MallImageGalleryActivity.this, MixPanel.BasicEventName.ACT_NAV_PAGE_USER_NAV_TO_ENT_IMAGE_GALLERY);
                    }
                    com.telvono.parkeasy_android.os.System.shareCoordinate(MallImageGalleryActivity.this, target);
                }
                ZoneDataManager.getCachedZoneData(MallImageGalleryActivity.this);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets "Page" to this activity's name on every resume, including on return from an app the
        // coordinate was shared to.
        MixPanel.superProperties(MallImageGalleryActivity.this, "Page", "MallImageGalleryActivity");
    }
}
