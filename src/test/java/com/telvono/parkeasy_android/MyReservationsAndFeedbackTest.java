package com.telvono.parkeasy_android;

import static com.telvono.parkeasy_android.ReservationSteps.answer;
import static com.telvono.parkeasy_android.ReservationSteps.myReservations;
import static com.telvono.parkeasy_android.ReservationSteps.openTicket;
import static com.telvono.parkeasy_android.ReservationSteps.reserve;
import static com.telvono.parkeasy_android.ReservationSteps.tap;
import static com.telvono.parkeasy_android.ReservationSteps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.helpers.notification.EntryActivity;
import com.telvono.parkeasy_android.managers.TicketApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** The user's reservations listed, and the feedback after parking. */
@RunWith(NewProcessTestRunner.class)
public class MyReservationsAndFeedbackTest {

    private static final String MID_VALLEY = "Kuala Lumpur\nMid Valley Megamall B2";
    private static final String EV_HUB = "Petaling Jaya\n1 Utama EV Hub";

    @Rule
    public final ReservationSteps.SignedUpApp app = new ReservationSteps.SignedUpApp();

    @Test
    public void myReservationsListsActiveAndPastTicketsAndSyncsOnSwipe() {
        Reservation cancelled = reserve(app.main, app.session, "15", 5);
        ReservationSteps.<String>answer("the cancellation",
                result -> user(app.main, app.session).getTicketManager().cancel(app.main, cancelled, result));
        reserve(app.main, app.session, "15", 5);

        myReservations(app.main, MID_VALLEY);
        AppHost.waitUntil("the countdown runs",
                () -> AppHost.visibleTexts(app.main).stream().anyMatch(text -> text.matches("29m \\d+s")));
        List<String> texts = AppHost.visibleTexts(app.main);
        assertTrue(texts.containsAll(List.of("Present Reservations", "Past Reservations", "cancelled")));
        assertEquals(2, texts.stream().filter(MID_VALLEY::equals).count());

        reserve(app.main, app.session, "21", 1);
        SwipeRefreshLayout swipeRefresh = app.main.findViewById(R.id.swipe_refresh_layout);
        long down = SystemClock.uptimeMillis();
        swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 700; y += 20) {
            swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 700, 0));
        assertTrue(swipeRefresh.isRefreshing());
        // The layout tells its listener when its spinner's view animation ends, which the host doesn't draw.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipeRefresh, "mListener")).onRefresh();
        AppHost.waitUntil("the new ticket is listed", () -> AppHost.visibleTexts(app.main).contains(EV_HUB));
        assertFalse(swipeRefresh.isRefreshing());
    }

    @Test
    public void ratingAParkingSendsTheStarsAndTheReasons() {
        Reservation reservation = reserve(app.main, app.session, "15", 5);
        ReservationSteps.<Reservation>answer("the activation",
                result -> user(app.main, app.session).getTicketManager().activate(app.main, reservation, result));
        ActivateReservationActivity activate = openTicket(app.main, MID_VALLEY, ActivateReservationActivity.class);
        AppHost.waitUntil("the parked question shows", () -> AppHost.visibleTexts(activate).contains("Have you parked your car yet?"));
        tap(activate, "Yes");

        FeedbackReservation feedback = AppHost.next(activate, FeedbackReservation.class);
        ((RatingBar) feedback.findViewById(R.id.reservation_feedback_rating_bar)).setRating(4);
        AppHost.pass(300);
        tap(feedback, "Barrier is slow");
        tap(feedback, "Done");
        tap(feedback, "Submit");

        Map<String, String> sent = app.firstFeedback();
        assertEquals("4.0", sent.get("rating"));
        assertEquals("comments:  comment 0: Barrier is slow", sent.get("feedback"));
        assertEquals(reservation.getBookingId(), sent.get("reservation_id"));
    }

    @Test
    public void theEndedSessionFromItsNotificationTakesARatingAndAComment() {
        TicketApi.TicketManager tickets = user(app.main, app.session).getTicketManager();
        Reservation reservation = reserve(app.main, app.session, "21", 1);
        Reservation activated = answer("the activation", result -> tickets.activate(app.main, reservation, result));
        Reservation claimed = answer("the claim", result -> tickets.reportSuccessClaim(activated, result));
        ReservationSteps.<Reservation>answer("the end of the session", result -> tickets.endSession(app.main, claimed, result));

        Intent notification = new Intent(app.main, EntryActivity.class).putExtra("ReservationId", reservation.getBookingId());
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class, notification);
        shadowOf(entry.get()).setIsTaskRoot(false);
        HourlyChargeFeedbackActivity summary = AppHost.next(entry.setup().get(), HourlyChargeFeedbackActivity.class);
        assertTrue(AppHost.visibleTexts(summary).contains("Session Ended"));

        ((RatingBar) summary.findViewById(R.id.reservation_feedback_rating_bar)).setRating(1);
        AppHost.pass(300);
        tap(summary, "Other");
        AppHost.windows(summary).stream().map(root -> root.findViewById(R.id.b2c_feedback_editText))
                .filter(view -> view != null).findFirst().map(view -> (EditText) view).get().setText("No charger was free");
        tap(summary, "OK");
        tap(summary, "Submit");

        Map<String, String> sent = app.firstFeedback();
        assertEquals("1.0", sent.get("rating"));
        assertEquals("comments:  comment 0: No charger was free", sent.get("feedback"));
    }
}
