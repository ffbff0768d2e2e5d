package com.telvono.parkeasy_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.firebase.database.FirebaseDatabase;
import com.telvono.parkeasy_android.AppHost;
import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.MallImageGalleryActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.ShowMapActivity;
import com.telvono.parkeasy_android.helpers.database.helper.PhotoDatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Finding a zone on the landing page: the lists, its live data and photo, and the ways to its entrance. */
@RunWith(RobolectricTestRunner.class)
public class LandingBrowseTest {

    @Rule
    public final ExternalResource host = LandingPage.host();

    @Test
    public void aPickedZoneShowsItsFreeBaysPriceAndPhoto() {
        MainActivity main = LandingPage.open();
        LandingPage.pick(main, "Kuala Lumpur", "Mid Valley Megamall B2");

        AppHost.waitUntil("the zone photo is shown",
                () -> main.findViewById(R.id.magnifier_icon).getVisibility() == View.VISIBLE);
        assertTrue(((ImageView) main.findViewById(R.id.location_photo)).getDrawable() instanceof BitmapDrawable);
        assertNotNull(PhotoDatabaseHelper.getInstance(main, "ParkeasyBayImages").read("zone_15"));
        assertEquals("3", ((TextView) main.findViewById(R.id.available_bay_number_textview)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.long_click_relative_layout).getVisibility());
        main.findViewById(R.id.title_layout).performClick();
        AppHost.pass(500);
        assertTrue(AppHost.visibleTexts(main).containsAll(Arrays.asList("One-off reservation", "Reservation fee", "5 credits")));

        main.findViewById(R.id.selected_zone_back_button).performClick();
        LandingPage.tapRow(main, "Mid Valley Megamall B2");
        AppHost.pass(500);
        assertTrue("the price box shows again", AppHost.visibleTexts(main).contains("One-off reservation"));
    }

    @Test
    public void searchAndCountryFilterNarrowTheAreas() {
        MainActivity main = LandingPage.open();

        ((SearchView) main.findViewById(R.id.locationNameSearchView)).setQuery("pet", false);
        AppHost.pass(100);
        assertTrue(AppHost.visibleTexts(main).contains("Petaling Jaya"));
        assertFalse(AppHost.visibleTexts(main).contains("Kuala Lumpur"));

        ((SearchView) main.findViewById(R.id.locationNameSearchView)).setQuery("", false);
        main.findViewById(R.id.filter_button).performClick();
        LandingPage.tap(main, "Thailand");
        AppHost.pass(100);
        List<String> texts = AppHost.visibleTexts(main);
        assertTrue(texts.contains("Bangkok"));
        assertFalse(texts.contains("Kuala Lumpur") || texts.contains("Petaling Jaya"));
    }

    @Test
    public void aClosedZoneSaysSoAndCannotBeReserved() {
        FirebaseDatabase.getInstance().getReference("operation/31/status/Operating").setValue("false");
        MainActivity main = LandingPage.open();
        LandingPage.pick(main, "Bangkok", "Siam Paragon P3");
        AppHost.waitUntil("the closed notice shows",
                () -> AppHost.visibleTexts(main).contains("Reservations are closed at the moment."));

        assertEquals(View.VISIBLE, main.findViewById(R.id.b2c_gray_out_button).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.long_click_relative_layout).getVisibility());
    }

    @Test
    public void theZonePhotoGalleryNavigatesToTheEntrance() throws Exception {
        installMapsApp();
        MainActivity main = LandingPage.open();
        LandingPage.pick(main, "Kuala Lumpur", "Mid Valley Megamall B2");
        AppHost.waitUntil("the zone photo is shown",
                () -> main.findViewById(R.id.magnifier_icon).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.magnifier_icon).performClick();
        MallImageGalleryActivity gallery = AppHost.next(main, MallImageGalleryActivity.class);
        assertTrue(AppHost.visibleTexts(gallery).contains("Kuala Lumpur - Mid Valley Megamall B2"));
        assertTrue(((ImageView) gallery.findViewById(R.id.galleryImageView)).getDrawable() instanceof BitmapDrawable);
        gallery.findViewById(R.id.navigatetoParkingTextView).performClick();

        assertEquals(Arrays.asList("geo:3.118500,101.677000", "http://maps.google.com/maps?daddr=3.1185,101.677"),
                viewedUris(gallery));
    }

    @Test
    public void takeMeHereNavigatesToTheZonePickedOnTheLandingPage() throws Exception {
        installMapsApp();
        MainActivity main = LandingPage.open();
        LandingPage.pick(main, "Bangkok", "Siam Paragon P3");

        main.findViewById(R.id.show_map_logo).performClick();
        ShowMapActivity map = AppHost.next(main, ShowMapActivity.class);
        assertTrue(AppHost.visibleTexts(map).contains("Siam Paragon P3"));
        map.findViewById(R.id.show_map_navigate_button).performClick();

        assertEquals(Arrays.asList("geo:13.746200,100.534700", "http://maps.google.com/maps?daddr=13.7462,100.5347"),
                viewedUris(map));
    }

    /** A maps app on the device that opens geo: and web map links. */
    private static void installMapsApp() throws Exception {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        filter.addDataScheme("http");
        android.content.pm.PackageManager packageManager = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(maps);
        shadowOf(packageManager).addIntentFilterForActivity(maps, filter);
    }

    /** The links the screen opened in other apps, in the order it opened them. */
    private static List<String> viewedUris(Activity activity) {
        List<String> uris = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                uris.add(0, intent.getDataString());
            }
        }
        return uris;
    }
}
