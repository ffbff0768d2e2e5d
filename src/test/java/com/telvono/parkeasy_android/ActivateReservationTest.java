package com.telvono.parkeasy_android;

import static com.telvono.parkeasy_android.ReservationSteps.hold;
import static com.telvono.parkeasy_android.ReservationSteps.openTicket;
import static com.telvono.parkeasy_android.ReservationSteps.reserve;
import static com.telvono.parkeasy_android.ReservationSteps.started;
import static com.telvono.parkeasy_android.ReservationSteps.tap;
import static com.telvono.parkeasy_android.ReservationSteps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.enums.ReservationStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Map;

/** Using a reservation on its activation screen: lowering the barrier, EV charging, cancelling, the entrance. */
@RunWith(NewProcessTestRunner.class)
public class ActivateReservationTest {

    private static final String MID_VALLEY = "Kuala Lumpur\nMid Valley Megamall B2";

    @Rule
    public final ReservationSteps.SignedUpApp app = new ReservationSteps.SignedUpApp();

    private ActivateReservationActivity openReservation(String zoneId, int price, String row) {
        reserve(app.main, app.session, zoneId, price);
        ActivateReservationActivity activate = openTicket(app.main, row, ActivateReservationActivity.class);
        AppHost.waitUntil("the entrance popup shows", () -> AppHost.visibleTexts(activate).contains("Parking Entrance"));
        return activate;
    }

    private static void holdTheButton(ActivateReservationActivity activate) {
        hold(activate.findViewById(R.id.long_click_relative_layout), 1200);
    }

    private static void lowerTheBarrier(ActivateReservationActivity activate) {
        tap(activate, "I know the way");
        holdTheButton(activate);
        AppHost.waitUntil("the barrier popup shows", () -> AppHost.visibleTexts(activate).contains("Lowering the barrier…"));
    }

    @Test
    public void holdingTheButtonLowersTheZigbeeBarrierAndParkedClaimsTheBay() {
        ActivateReservationActivity activate = openReservation("15", 5, MID_VALLEY);

        lowerTheBarrier(activate);
        tap(activate, "I've parked");

        FeedbackReservation feedback = AppHost.next(activate, FeedbackReservation.class);
        assertTrue(AppHost.visibleTexts(feedback).contains("Parking Successful"));
        assertEquals(ReservationStatus.CLAIMED,
                user(app.main, app.session).getTicketManager().getReservationDatabase(app.main).get(0).getStatus());
    }

    @Test
    public void callingTheHelplineFromTheBarrierPopupOpensTheHelplinePage() {
        ActivateReservationActivity activate = openReservation("15", 5, MID_VALLEY);
        lowerTheBarrier(activate);

        AppHost.pass(9000);
        AppHost.waitUntil("the helpline button is enabled",
                () -> AppHost.windows(activate).get(AppHost.windows(activate).size() - 1)
                        .findViewById(R.id.helpline_button).isEnabled());
        tap(activate, "Call helpline");

        FeedbackReservation helpline = AppHost.next(activate, FeedbackReservation.class);
        assertTrue(AppHost.visibleTexts(helpline).contains("Parking Fail"));
        tap(helpline, "Call helpline");
        assertEquals("tel:+60123456789", started(helpline, Intent.ACTION_DIAL).getDataString());
    }

    @Test
    public void anActivationTheServerRefusesOffersToTryAgain() {
        Reservation reservation = reserve(app.main, app.session, "15", 5);
        ActivateReservationActivity activate = openTicket(app.main, MID_VALLEY, ActivateReservationActivity.class);
        ReservationSteps.<String>answer("the cancellation on another phone",
                result -> user(app.main, app.session).getTicketManager().cancel(app.main, reservation, result));

        holdTheButton(activate);
        AppHost.waitUntil("the refusal shows", () -> AppHost.visibleTexts(activate).contains("Oops!"));
        assertTrue(AppHost.visibleTexts(activate).contains("This reservation is cancelled and can't be activated."));
        assertTrue(AppHost.visibleTexts(activate).contains("Try again"));
    }

    @Test
    public void anExpiredTicketCanNeitherBeActivatedNorCancelled() {
        app.server.setArriveWithin(5000);
        ActivateReservationActivity activate = openReservation("15", 5, MID_VALLEY);
        tap(activate, "I know the way");
        AppHost.waitUntil("the ticket expires", () -> AppHost.visibleTexts(activate).contains("Expired"));

        holdTheButton(activate);
        assertTrue(AppHost.visibleTexts(activate).contains("Reservation expired"));
        activate.findViewById(R.id.cancel_reservation_image).performClick();
        AppHost.pass(500);
        assertTrue(AppHost.visibleTexts(activate).contains("Ticket had expired."));
        assertFalse(AppHost.visibleTexts(activate).contains("Lowering the barrier…"));
        assertFalse(AppHost.visibleTexts(activate).contains("Confirm cancellation?"));
    }

    @Test
    public void cancellingAReservationSendsTheReasonGiven() {
        ActivateReservationActivity activate = openReservation("15", 5, MID_VALLEY);
        tap(activate, "I know the way");

        activate.findViewById(R.id.cancel_reservation_image).performClick();
        tap(activate, "Confirm");
        AppHost.waitUntil("the reasons are asked", () -> AppHost.visibleTexts(activate).contains("Someone parked at my spot"));
        tap(activate, "Someone parked at my spot");
        tap(activate, "Done");

        assertTrue(activate.isFinishing());
        Map<String, String> reason = app.firstFeedback();
        assertEquals("cancellation", reason.get("type"));
        assertEquals("Someone parked at my spot", reason.get("feedback"));
        assertEquals(ReservationStatus.CANCELLED,
                user(app.main, app.session).getTicketManager().getReservationDatabase(app.main).get(0).getStatus());
    }

    @Test
    public void theEntrancePopupNavigatesAndTheHelplineButtonDials() {
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.main.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.main.getPackageManager()).addIntentFilterForActivity(maps, geo);
        ActivateReservationActivity activate = openReservation("15", 5, MID_VALLEY);

        tap(activate, "Navigate me");
        assertEquals("geo:3.118500,101.677000", started(activate, Intent.ACTION_VIEW).getDataString());
        activate.findViewById(R.id.call_helpline_image).performClick();
        assertEquals("tel:+60000000000", started(activate, Intent.ACTION_DIAL).getDataString());
    }

    @Test
    public void startingChargingAtABayWithoutBarrierActivatesAndClaimsIt() {
        ActivateReservationActivity activate = openReservation("21", 1, "Petaling Jaya\n1 Utama EV Hub");
        tap(activate, "I know the way");

        tap(activate, "Start Charging");
        tap(activate, "I've plugged in");

        EndSessionActivity endSession = AppHost.next(activate, EndSessionActivity.class);
        AppHost.waitUntil("the charger is on", () -> AppHost.visibleTexts(endSession).contains("Stop Charging"));
        assertEquals(ReservationStatus.CHARGING,
                user(app.main, app.session).getTicketManager().getReservationDatabase(app.main).get(0).getStatus());
    }
}
