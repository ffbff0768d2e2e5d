/*
 * Drives MainActivity's landing page through its area and zone lists and checks the zone details,
 * navigation intents, long-press reservation and bay alerts. landingPage starts the app and waits
 * for the areas, and signedUp adds a new user with the sign-up's 10 credits. pick and tapRow
 * select rows by their visible text and let live data arrive. Zone state comes from Firebase
 * paths, such as an operating flag and an available-bay count, which some tests set before or
 * after picking. Each signed-up test uses its own phone number.
 */
package com.telvono.parkeasy_android.fragments;

import static com.telvono.parkeasy_android.AppHost.holdLongClickButton;
import static com.telvono.parkeasy_android.AppHost.tap;
import static com.telvono.parkeasy_android.AppHost.text;
import static com.telvono.parkeasy_android.AppHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.google.firebase.database.FirebaseDatabase;
import com.telvono.parkeasy_android.ActivateReservationActivity;
import com.telvono.parkeasy_android.AppHost;
import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.MallImageGalleryActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.ShowMapActivity;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.helpers.database.helper.PhotoDatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The landing page: finding a zone (the lists, its live data and photo, the ways to its entrance),
 * reserving a bay by holding the button, and the bay alerts.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void aPickedZoneShowsItsFreeBaysPriceAndPhoto() {
        MainActivity main = landingPage();
        pick(main, "Kuala Lumpur", "Mid Valley Megamall B2");

        // The zone photo arrives after the pick; the magnifier icon becomes visible once it is
        // shown.
        AppHost.waitUntil("the zone photo is shown",
                () -> main.findViewById(R.id.magnifier_icon).getVisibility() == View.VISIBLE);
        assertTrue(((ImageView) main.findViewById(R.id.location_photo)).getDrawable() instanceof BitmapDrawable);
        // The downloaded photo is also kept in the local photo database under the zone's key.
        assertNotNull(PhotoDatabaseHelper.getInstance(main, "ParkeasyBayImages").read("zone_15"));
        // This zone shows 3 free bays, the count that the reservation test sees drop to 2.
        assertEquals("3", text(main, R.id.available_bay_number_textview));
        assertEquals(View.VISIBLE, main.findViewById(R.id.long_click_relative_layout).getVisibility());
        // Clicking the title opens the price box with the 5-credit reservation fee.
        main.findViewById(R.id.title_layout).performClick();
        AppHost.pass(500);
        assertTrue(visibleTexts(main).containsAll(Arrays.asList("One-off reservation", "Reservation fee", "5 credits")));

        // Going back and picking the same zone again must bring the price box back.
        main.findViewById(R.id.selected_zone_back_button).performClick();
        tapRow(main, "Mid Valley Megamall B2");
        AppHost.pass(500);
        assertTrue("the price box shows again", visibleTexts(main).contains("One-off reservation"));
    }

    @Test
    public void searchAndCountryFilterNarrowTheAreas() {
        MainActivity main = landingPage();

        ((SearchView) main.findViewById(R.id.locationNameSearchView)).setQuery("pet", false);
        // The query is set without submitting, and the list filters as it changes.
        AppHost.pass(100);
        assertTrue(visibleTexts(main).contains("Petaling Jaya"));
        assertFalse(visibleTexts(main).contains("Kuala Lumpur"));

        ((SearchView) main.findViewById(R.id.locationNameSearchView)).setQuery("", false);
        // The query is cleared first, so only the country filter decides the list.
        main.findViewById(R.id.filter_button).performClick();
        // With Thailand chosen, Bangkok stays and both Malaysian areas go.
        tap(main, "Thailand");
        List<String> texts = visibleTexts(main);
        assertTrue(texts.contains("Bangkok"));
        assertFalse(texts.contains("Kuala Lumpur") || texts.contains("Petaling Jaya"));
    }

    @Test
    public void aClosedZoneSaysSoAndCannotBeReserved() {
        // Set before the app starts, so the status under operation/31 reads false from the first
        // load.
        FirebaseDatabase.getInstance().getReference("operation/31/status/Operating").setValue("false");
        MainActivity main = landingPage();
        pick(main, "Bangkok", "Siam Paragon P3");
        AppHost.waitUntil("the closed notice shows",
                () -> visibleTexts(main).contains("Reservations are closed at the moment."));

        // A closed zone shows the gray-out button, and the long-click area turns INVISIBLE rather
        // than GONE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.b2c_gray_out_button).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.long_click_relative_layout).getVisibility());
    }

    @Test
    public void theZonePhotoGalleryNavigatesToTheEntrance() {
        // installMapsApp gives the view intents an app to go to, so viewedUris records them.
        AppHost.installMapsApp();
        MainActivity main = landingPage();
        pick(main, "Kuala Lumpur", "Mid Valley Megamall B2");
        AppHost.waitUntil("the zone photo is shown",
                () -> main.findViewById(R.id.magnifier_icon).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.magnifier_icon).performClick();
        MallImageGalleryActivity gallery = AppHost.next(main, MallImageGalleryActivity.class);
        assertTrue(visibleTexts(gallery).contains("Kuala Lumpur - Mid Valley Megamall B2"));
        assertTrue(((ImageView) gallery.findViewById(R.id.galleryImageView)).getDrawable() instanceof BitmapDrawable);
        gallery.findViewById(R.id.navigatetoParkingTextView).performClick();

        // Both the geo URI and the web directions link are started with the same point written two
        // ways: 3.118500 with six decimals in the geo URI and 3.1185 in the link.
        assertEquals(Arrays.asList("geo:3.118500,101.677000", "http://maps.google.com/maps?daddr=3.1185,101.677"),
                AppHost.viewedUris(gallery));
    }

    @Test
    public void takeMeHereNavigatesToTheZonePickedOnTheLandingPage() {
        AppHost.installMapsApp();
        MainActivity main = landingPage();
        pick(main, "Bangkok", "Siam Paragon P3");

        main.findViewById(R.id.show_map_logo).performClick();
        ShowMapActivity map = AppHost.next(main, ShowMapActivity.class);
        // ShowMapActivity names the zone picked on the landing page.
        assertTrue(visibleTexts(map).contains("Siam Paragon P3"));
        map.findViewById(R.id.show_map_navigate_button).performClick();

        assertEquals(Arrays.asList("geo:13.746200,100.534700", "http://maps.google.com/maps?daddr=13.7462,100.5347"),
                AppHost.viewedUris(map));
    }

    @Test
    public void holdingTheButtonForASecondReservesTheBayAndOpensTheReservation() {
        MainActivity main = signedUp("+60111000001");
        pick(main, "Kuala Lumpur", "Mid Valley Megamall B2");

        // A 1200 ms hold counts as a long press, while
        // signedOutAShortPressDoesNothingAndAHoldAsksToSignIn shows that 500 ms does not.
        holdLongClickButton(main, 1200);
        AppHost.waitUntil("the reservation is confirmed", () -> visibleTexts(main).contains("Bay reserved!"));
        // Reserving takes one bay, so 3 free becomes 2.
        assertEquals("2", text(main, R.id.available_bay_number_textview));
        // The 5-credit fee leaves 10.00 − 5 = 5.00.
        AppHost.waitUntil("the credits are synced", () -> visibleTexts(main).contains("5.00"));

        tap(main, "View my reservation");
        ActivateReservationActivity reservation = AppHost.next(main, ActivateReservationActivity.class);
        assertTrue(visibleTexts(reservation).contains("Mid Valley Megamall B2"));
    }

    @Test
    public void signedOutAShortPressDoesNothingAndAHoldAsksToSignIn() {
        MainActivity main = landingPage();
        pick(main, "Kuala Lumpur", "Mid Valley Megamall B2");

        // A 500 ms hold is too short, so even a second later nothing asks to sign in.
        holdLongClickButton(main, 500);
        AppHost.pass(1000);
        assertFalse(visibleTexts(main).contains("Please sign in"));
        holdLongClickButton(main, 1200);
        AppHost.waitUntil("the sign-in notice shows", () -> visibleTexts(main).contains("Please sign in"));
    }

    @Test
    public void shortCreditOffersToAddCredit() {
        MainActivity main = signedUp("+60111000002");
        pick(main, "Bangkok", "Siam Paragon P3");
        // This first reservation uses up all 10 sign-up credits.
        holdLongClickButton(main, 1200);
        AppHost.waitUntil("the first reservation is confirmed", () -> visibleTexts(main).contains("Bay reserved!"));
        // The popup's button is tapped to close it before the second hold.
        tap(main, "View my reservation");
        AppHost.pass(200);

        holdLongClickButton(main, 1200);
        // The second hold needs 10 credits with 0 left, so the low credit popup shows instead of a
        // reservation.
        AppHost.waitUntil("the low credit popup shows",
                () -> visibleTexts(main).contains("You need 10 credit(s) for this reservation but have 0."));
        tap(main, "Add credits now!");
        // Add credits now! switches MainActivity to Add Credit, which the toolbar title shows.
        AppHost.waitUntil("Add Credit shows", () -> "Add Credit".contentEquals(main.getToolbar().getTitle()));
    }

    @Test
    public void aBayTakenMeanwhileOffersTheBayAlert() {
        MainActivity main = signedUp("+60111000003");
        pick(main, "Petaling Jaya", "Sunway Pyramid L1");
        // the count the page last heard, from before someone else took the bay
        FirebaseDatabase.getInstance().getReference("22/TotalAvailableBay/Amount").setValue(1L);
        // The 200 ms let the changed count reach the page before the hold.
        AppHost.pass(200);

        holdLongClickButton(main, 1200);
        // The page shows a free bay, but the hold is refused and the popup offers the alert
        // instead.
        AppHost.waitUntil("the no-bay popup shows", () -> visibleTexts(main).contains(
                "Someone snagged the last available bay :(\n\nWould you like to be notified when a bay frees up?"));
        tap(main, "Yes please!");
        // Accepting subscribes zone 22, which is stored in SharedPref and shown on the checkbox.
        AppHost.waitUntil("the alert is subscribed", () -> SharedPref.getSubscriptionState(main, "22"));
        assertTrue(((CheckBox) main.findViewById(R.id.b2c_get_notify_checkbox)).isChecked());
    }

    @Test
    public void bayAlertsOfAFullZoneCanBeSubscribedAndUnsubscribed() {
        MainActivity main = signedUp("+60111000004");
        pick(main, "Petaling Jaya", "Sunway Pyramid L1");
        // The zone is full, so the notify row is shown.
        CheckBox alert = main.findViewById(R.id.b2c_get_notify_checkbox);
        assertTrue(visibleTexts(main).contains("Notify me when a bay frees up"));

        // Each click on the layout toggles the subscription, and a text confirms each toggle.
        main.findViewById(R.id.b2c_get_notify_layout).performClick();
        AppHost.waitUntil("the alert is subscribed", () -> visibleTexts(main).contains("Subscription done"));
        assertTrue(SharedPref.getSubscriptionState(main, "22"));
        assertTrue(alert.isChecked());

        main.findViewById(R.id.b2c_get_notify_layout).performClick();
        AppHost.waitUntil("the alert is unsubscribed", () -> visibleTexts(main).contains("Unsubscription done"));
        assertFalse(SharedPref.getSubscriptionState(main, "22"));
        assertFalse(alert.isChecked());
    }

    @Test
    public void backOnTheAreaListAsksToExitAndYesClosesTheApp() {
        MainActivity main = landingPage();

        // On the area list, back asks for confirmation instead of finishing at once.
        main.onBackPressed();
        assertTrue(visibleTexts(main).contains("Are you sure?"));
        tap(main, "Yes");
        assertTrue(main.isFinishing());
        // Yes also closes the dialog.
        assertFalse(visibleTexts(main).contains("Are you sure?"));
    }

    /** Starts the app and waits until the landing page lists the areas. */
    private static MainActivity landingPage() {
        MainActivity main = AppHost.startApp();
        // Kuala Lumpur being listed is taken as the area list having loaded.
        AppHost.waitUntil("the areas are listed", () -> visibleTexts(main).contains("Kuala Lumpur"));
        return main;
    }

    /** The landing page with a new user signed up in it, with the sign-up's free credits. */
    private static MainActivity signedUp(String phoneNumber) {
        MainActivity main = landingPage();
        AppHost.signUp(main, phoneNumber, "Aisyah", "aisyah@example.com");
        // 10.00 is the sign-up's credits; the 500 ms that follow give the signed-in page a moment
        // more before the test acts.
        AppHost.waitUntil("the free credits show", () -> visibleTexts(main).contains("10.00"));
        AppHost.pass(500);
        return main;
    }

    /** Taps the area, then its zone, and lets the zone's live data arrive. */
    private static void pick(MainActivity main, String area, String zone) {
        tapRow(main, area);
        tapRow(main, zone);
        // The 1000 ms let the zone's bay count and status arrive before the test reads them.
        AppHost.pass(1000);
    }

    /** Taps the row of the area or zone list that shows the text. */
    private static void tapRow(MainActivity main, String text) {
        ListView list = main.findViewById(R.id.b2c_selecting_zone_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so no scrolling is needed, and the clicked
            // view is this new one.
            View row = list.getAdapter().getView(i, null, list);
            if (visibleTexts(row).contains(text)) {
                // The item id passed is the row's position.
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Fails the test with the text that no row showed.
        fail("no row shows " + text);
    }
}
