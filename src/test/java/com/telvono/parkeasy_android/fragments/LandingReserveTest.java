package com.telvono.parkeasy_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.telvono.parkeasy_android.ActivateReservationActivity;
import com.telvono.parkeasy_android.AppHost;
import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.helpers.SharedPref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reserving a bay by holding the button on the landing page, and the bay alerts. */
@RunWith(RobolectricTestRunner.class)
public class LandingReserveTest {

    @Rule
    public final ExternalResource host = LandingPage.host();

    @Test
    public void holdingTheButtonForASecondReservesTheBayAndOpensTheReservation() {
        MainActivity main = signedUp("+60111000001");
        LandingPage.pick(main, "Kuala Lumpur", "Mid Valley Megamall B2");

        LandingPage.holdReserveButton(main, 1200);
        AppHost.waitUntil("the reservation is confirmed", () -> AppHost.visibleTexts(main).contains("Bay reserved!"));
        assertEquals("2", ((TextView) main.findViewById(R.id.available_bay_number_textview)).getText().toString());
        AppHost.waitUntil("the credits are synced", () -> AppHost.visibleTexts(main).contains("5.00"));

        LandingPage.tap(main, "View my reservation");
        ActivateReservationActivity reservation = AppHost.next(main, ActivateReservationActivity.class);
        assertTrue(AppHost.visibleTexts(reservation).contains("Mid Valley Megamall B2"));
    }

    @Test
    public void signedOutAShortPressDoesNothingAndAHoldAsksToSignIn() {
        MainActivity main = LandingPage.open();
        LandingPage.pick(main, "Kuala Lumpur", "Mid Valley Megamall B2");

        LandingPage.holdReserveButton(main, 500);
        AppHost.pass(1000);
        assertFalse(AppHost.visibleTexts(main).contains("Please sign in"));
        LandingPage.holdReserveButton(main, 1200);
        AppHost.waitUntil("the sign-in notice shows", () -> AppHost.visibleTexts(main).contains("Please sign in"));
    }

    @Test
    public void shortCreditOffersToAddCredit() {
        MainActivity main = signedUp("+60111000002");
        LandingPage.pick(main, "Bangkok", "Siam Paragon P3");
        LandingPage.holdReserveButton(main, 1200);
        AppHost.waitUntil("the first reservation is confirmed", () -> AppHost.visibleTexts(main).contains("Bay reserved!"));
        LandingPage.tap(main, "View my reservation");
        AppHost.pass(500);

        LandingPage.holdReserveButton(main, 1200);
        AppHost.waitUntil("the low credit popup shows",
                () -> AppHost.visibleTexts(main).contains("You need 10 credit(s) for this reservation but have 0."));
        LandingPage.tap(main, "Add credits now!");
        AppHost.waitUntil("Add Credit shows", () -> "Add Credit".contentEquals(main.getToolbar().getTitle()));
    }

    @Test
    public void aBayTakenMeanwhileOffersTheBayAlert() {
        MainActivity main = signedUp("+60111000003");
        LandingPage.pick(main, "Petaling Jaya", "Sunway Pyramid L1");
        // the count the page last heard, from before someone else took the bay
        FirebaseDatabase.getInstance().getReference("22/TotalAvailableBay/Amount").setValue(1L);
        AppHost.pass(200);

        LandingPage.holdReserveButton(main, 1200);
        AppHost.waitUntil("the no-bay popup shows", () -> AppHost.visibleTexts(main).contains(
                "Someone snagged the last available bay :(\n\nWould you like to be notified when a bay frees up?"));
        LandingPage.tap(main, "Yes please!");
        AppHost.waitUntil("the alert is subscribed", () -> SharedPref.getSubscriptionState(main, "22"));
        assertTrue(((CheckBox) main.findViewById(R.id.b2c_get_notify_checkbox)).isChecked());
    }

    @Test
    public void bayAlertsOfAFullZoneCanBeSubscribedAndUnsubscribed() {
        MainActivity main = signedUp("+60111000004");
        LandingPage.pick(main, "Petaling Jaya", "Sunway Pyramid L1");
        CheckBox alert = main.findViewById(R.id.b2c_get_notify_checkbox);
        assertTrue(AppHost.visibleTexts(main).contains("Notify me when a bay frees up"));

        main.findViewById(R.id.b2c_get_notify_layout).performClick();
        AppHost.waitUntil("the alert is subscribed", () -> AppHost.visibleTexts(main).contains("Subscription done"));
        assertTrue(SharedPref.getSubscriptionState(main, "22"));
        assertTrue(alert.isChecked());

        main.findViewById(R.id.b2c_get_notify_layout).performClick();
        AppHost.waitUntil("the alert is unsubscribed", () -> AppHost.visibleTexts(main).contains("Unsubscription done"));
        assertFalse(SharedPref.getSubscriptionState(main, "22"));
        assertFalse(alert.isChecked());
    }

    /** The app started and a new user signed up in it, with the sign-up's free credits. */
    private static MainActivity signedUp(String phoneNumber) {
        MainActivity main = LandingPage.open();
        AppHost.signUp(main, phoneNumber, "Aisyah", "aisyah@example.com");
        AppHost.waitUntil("the free credits show", () -> AppHost.visibleTexts(main).contains("10.00"));
        AppHost.pass(500);
        return main;
    }
}
