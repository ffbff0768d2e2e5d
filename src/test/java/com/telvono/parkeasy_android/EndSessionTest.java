package com.telvono.parkeasy_android;

import static com.telvono.parkeasy_android.ReservationSteps.answer;
import static com.telvono.parkeasy_android.ReservationSteps.openTicket;
import static com.telvono.parkeasy_android.ReservationSteps.reserve;
import static com.telvono.parkeasy_android.ReservationSteps.tap;
import static com.telvono.parkeasy_android.ReservationSteps.user;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.managers.TicketApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A parking session on the end-session page: EV charging and ending it, paid from the credit. */
@RunWith(NewProcessTestRunner.class)
public class EndSessionTest {

    @Rule
    public final ReservationSteps.SignedUpApp app = new ReservationSteps.SignedUpApp();

    /** A car parked earlier in a bay of the zone; My Reservations lists it as a session and opens it. */
    private EndSessionActivity parkedAt(String zoneId, int price, String row) {
        TicketApi.TicketManager tickets = user(app.main, app.session).getTicketManager();
        Reservation reservation = reserve(app.main, app.session, zoneId, price);
        Reservation activated = answer("the activation", result -> tickets.activate(app.main, reservation, result));
        ReservationSteps.<Reservation>answer("the claim", result -> tickets.reportSuccessClaim(activated, result));
        return openTicket(app.main, row, EndSessionActivity.class);
    }

    private static String text(HourlyChargeFeedbackActivity summary, int id) {
        return ((TextView) summary.findViewById(id)).getText().toString();
    }

    @Test
    public void endingASessionAtABarrierWaitsForItToRiseAndPaysFromTheCredit() {
        EndSessionActivity endSession = parkedAt("31", 10, "Bangkok\nSiam Paragon P3");

        tap(endSession, "End session");
        tap(endSession, "Raise barrier");

        HourlyChargeFeedbackActivity summary = AppHost.next(endSession, HourlyChargeFeedbackActivity.class);
        assertEquals("10.00 credits", text(summary, R.id.price_list_row1_column2));
        assertEquals("20.00 credits", text(summary, R.id.price_list_row2_column2));
        assertEquals("20.00 credits", text(summary, R.id.price_list_row4_column2));
        AppHost.waitUntil("the new balance shows", () -> AppHost.visibleTexts(summary).contains("-20.00"));
    }

    @Test
    public void chargingStartsAndStopsDuringTheSession() {
        EndSessionActivity endSession = parkedAt("21", 1, "Petaling Jaya\n1 Utama EV Hub");
        AppHost.waitUntil("the charger is off", () -> AppHost.visibleTexts(endSession).contains("Start Charging"));

        tap(endSession, "Start Charging");
        tap(endSession, "I've plugged in");
        AppHost.waitUntil("the charger is on", () -> AppHost.visibleTexts(endSession).contains("Stop Charging"));

        tap(endSession, "Stop Charging");
        AppHost.waitUntil("the charger is off again", () -> AppHost.visibleTexts(endSession).contains("Start Charging"));
    }
}
