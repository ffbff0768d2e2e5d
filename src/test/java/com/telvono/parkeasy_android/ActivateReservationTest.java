/*
 * Tests the reservation activation screen. Each test signs up a new user, reserves a bay through
 * the app's own client, opens the ticket from My Reservations and starts from the entrance popup.
 * Zone 15 has a barrier; zone 21 is a charging bay without one. Server-side changes made through
 * the ticket manager before a tap act as another phone's actions. The assertions check both what
 * the screens show and the reservation status in the local database.
 */
package com.telvono.parkeasy_android;

import static com.telvono.parkeasy_android.AppHost.holdLongClickButton;
import static com.telvono.parkeasy_android.AppHost.reserve;
import static com.telvono.parkeasy_android.AppHost.tap;
import static com.telvono.parkeasy_android.AppHost.tickets;
import static com.telvono.parkeasy_android.AppHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.enums.ReservationStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Using a reservation on its activation screen: lowering the barrier, EV charging, cancelling, the entrance. */
@RunWith(RobolectricTestRunner.class)
public class ActivateReservationTest {

    /**
     * Each row text is the city, a line break and the place name; openTicket looks for a list row
     * holding exactly this text.
     */
    private static final String MID_VALLEY = "Kuala Lumpur\nMid Valley Megamall B2";
    private static final String EV_HUB = "Petaling Jaya\n1 Utama EV Hub";

    /**
     * A fresh backend per test lets every test sign up the same number.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void holdingTheButtonLowersTheZigbeeBarrierAndParkedClaimsTheBay() {
        // Zone 15 at price 5.
        ActivateReservationActivity activate = openReservation("15", 5, MID_VALLEY);

        lowerTheBarrier(activate);
        tap(activate, "I've parked");

        FeedbackReservation feedback = AppHost.next(activate, FeedbackReservation.class);
        assertTrue(visibleTexts(feedback).contains("Parking Successful"));
        assertEquals(ReservationStatus.CLAIMED, tickets().getReservationDatabase(activate).get(0).getStatus());
    }

    @Test
    public void callingTheHelplineFromTheBarrierPopupOpensTheHelplinePage() {
        ActivateReservationActivity activate = openReservation("15", 5, MID_VALLEY);
        lowerTheBarrier(activate);

        // Time passes while the barrier popup shows until its helpline button turns on. The check
        // reads the last window, since windows lists the screen first and its popups oldest first.
        AppHost.pass(9000);
        AppHost.waitUntil("the helpline button is enabled",
                () -> AppHost.windows(activate).get(AppHost.windows(activate).size() - 1)
                        .findViewById(R.id.helpline_button).isEnabled());
        // Tapping the helpline opens the feedback page in its failure form.
        tap(activate, "Call helpline");

        FeedbackReservation helpline = AppHost.next(activate, FeedbackReservation.class);
        assertTrue(visibleTexts(helpline).contains("Parking Fail"));
        tap(helpline, "Call helpline");
        // AppHost.started matches the dial intent by its action, not by a class.
        assertEquals("tel:+60123456789", AppHost.started(helpline, Intent.ACTION_DIAL).getDataString());
    }

    @Test
    public void anActivationTheServerRefusesOffersToTryAgain() {
        MainActivity main = AppHost.startSignedUp("+60123000111");
        Reservation reservation = reserve("15", 5);
        ActivateReservationActivity activate = AppHost.openTicket(main, MID_VALLEY, ActivateReservationActivity.class);
        // The ticket is cancelled on the server after the screen opened, so the screen still
        // offers activation and the server refuses it.
        AppHost.<String>answer("the cancellation on another phone",
                result -> tickets().cancel(activate, reservation, result));

        holdLongClickButton(activate, 1200);
        AppHost.waitUntil("the refusal shows", () -> visibleTexts(activate).contains("Oops!"));
        assertTrue(visibleTexts(activate).contains("This reservation is cancelled and can't be activated."));
        // The refusal popup offers to retry.
        assertTrue(visibleTexts(activate).contains("Try again"));
    }

    @Test
    public void anExpiredTicketCanNeitherBeActivatedNorCancelled() {
        // A 5000 ms arrival window lets the ticket expire within waitUntil's ten seconds.
        host.backend().setArriveWithin(5000);
        ActivateReservationActivity activate = openReservation("15", 5, MID_VALLEY);
        tap(activate, "I know the way");
        AppHost.waitUntil("the ticket expires", () -> visibleTexts(activate).contains("Expired"));

        // After expiry, both activation and cancellation show expiry messages instead of their own
        // popups.
        holdLongClickButton(activate, 1200);
        assertTrue(visibleTexts(activate).contains("Reservation expired"));
        activate.findViewById(R.id.cancel_reservation_image).performClick();
        AppHost.pass(500);
        assertTrue(visibleTexts(activate).contains("Ticket had expired."));
        assertFalse(visibleTexts(activate).contains("Lowering the barrier…"));
        assertFalse(visibleTexts(activate).contains("Confirm cancellation?"));
    }

    @Test
    public void cancellingAReservationSendsTheReasonGiven() {
        ActivateReservationActivity activate = openReservation("15", 5, MID_VALLEY);
        // The entrance popup is answered before the cancel image is used.
        tap(activate, "I know the way");

        activate.findViewById(R.id.cancel_reservation_image).performClick();
        tap(activate, "Confirm");
        // The reasons list shows only after the cancellation is confirmed, so the test waits for
        // it.
        AppHost.waitUntil("the reasons are asked", () -> visibleTexts(activate).contains("Someone parked at my spot"));
        tap(activate, "Someone parked at my spot");
        tap(activate, "Done");

        assertTrue(activate.isFinishing());
        // firstFeedback waits until the backend has stored the reason.
        Map<String, String> reason = host.firstFeedback();
        assertEquals("cancellation", reason.get("type"));
        assertEquals("Someone parked at my spot", reason.get("feedback"));
        // The local database reflects the cancellation.
        assertEquals(ReservationStatus.CANCELLED, tickets().getReservationDatabase(activate).get(0).getStatus());
    }

    @Test
    public void theEntrancePopupNavigatesAndTheHelplineButtonDials() {
        // Registers a handler for geo and http view intents, so the navigate action has an app to
        // open.
        AppHost.installMapsApp();
        ActivateReservationActivity activate = openReservation("15", 5, MID_VALLEY);

        tap(activate, "Navigate me");
        // The screen opens a geo link and then a web map link, both for the zone's entrance; the
        // geo link writes the coordinates with six decimals.
        assertEquals(List.of("geo:3.118500,101.677000", "http://maps.google.com/maps?daddr=3.1185,101.677"),
                AppHost.viewedUris(activate));
        activate.findViewById(R.id.call_helpline_image).performClick();
        // The helpline image on this screen dials a different number from the feedback page's
        // helpline.
        assertEquals("tel:+60000000000", AppHost.started(activate, Intent.ACTION_DIAL).getDataString());
    }

    @Test
    public void startingChargingAtABayWithoutBarrierActivatesAndClaimsIt() {
        // Zone 21 at price 1: a charging bay with no barrier.
        ActivateReservationActivity activate = openReservation("21", 1, EV_HUB);
        tap(activate, "I know the way");

        tap(activate, "Start Charging");
        // Confirming the plug-in both activates the ticket and claims the bay, then hands over to
        // EndSessionActivity.
        tap(activate, "I've plugged in");

        EndSessionActivity endSession = AppHost.next(activate, EndSessionActivity.class);
        AppHost.waitUntil("the charger is on", () -> visibleTexts(endSession).contains("Stop Charging"));
        assertEquals(ReservationStatus.CHARGING, tickets().getReservationDatabase(activate).get(0).getStatus());
    }

    @Test
    public void chargingTheServerRefusesToActivateShowsItsReason() {
        ActivateReservationActivity activate = openReservation("21", 1, EV_HUB);
        // The ticket is read from the local database, since openReservation does not return it.
        Reservation reservation = tickets().getReservationDatabase(activate).get(0);
        // The cancellation happens before the charging taps, so the charging activation gets the
        // same refusal text as the barrier flow.
        AppHost.<String>answer("the cancellation on another phone",
                result -> tickets().cancel(activate, reservation, result));
        tap(activate, "I know the way");

        tap(activate, "Start Charging");
        tap(activate, "I've plugged in");
        AppHost.waitUntil("the refusal shows",
                () -> visibleTexts(activate).contains("This reservation is cancelled and can't be activated."));
    }

    /** A new user's reservation, opened from My Reservations, with its entrance popup shown. */
    private static ActivateReservationActivity openReservation(String zoneId, int price, String row) {
        // A new user each time; reserve goes through the client's makeReservation and waits for
        // its answer.
        MainActivity main = AppHost.startSignedUp("+60123000111");
        reserve(zoneId, price);
        ActivateReservationActivity activate = AppHost.openTicket(main, row, ActivateReservationActivity.class);
        // Callers start from the entrance popup, so this waits until it shows.
        AppHost.waitUntil("the entrance popup shows", () -> visibleTexts(activate).contains("Parking Entrance"));
        return activate;
    }

    private static void lowerTheBarrier(ActivateReservationActivity activate) {
        // The entrance popup is answered first; then the activation button is held for 1200 ms of
        // looper and real time.
        tap(activate, "I know the way");
        holdLongClickButton(activate, 1200);
        AppHost.waitUntil("the barrier popup shows", () -> visibleTexts(activate).contains("Lowering the barrier…"));
    }
}
