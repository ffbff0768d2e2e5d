/*
 * Drives the My Reservations list and the parking sessions opened from it under Robolectric, each
 * test starting from a user signed up through the shared AppHost rule. Tickets are created with
 * reserve or park, callback-taking ticket calls are run through AppHost.answer under a label
 * naming what is awaited, and screens are reached with openTicket or next before their texts or
 * the feedback the backend received are checked. Steps that depend on timing use waitUntil or
 * pass, so background work and the looper advance before assertions. The last test reads the
 * private listener lists of the app-wide managers by reflection after every screen has closed.
 */
package com.telvono.parkeasy_android;

import static com.telvono.parkeasy_android.AppHost.reserve;
import static com.telvono.parkeasy_android.AppHost.tap;
import static com.telvono.parkeasy_android.AppHost.text;
import static com.telvono.parkeasy_android.AppHost.tickets;
import static com.telvono.parkeasy_android.AppHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification.ParkeasyNotification;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.helpers.database.helper.ForegroundDatabase;
import com.telvono.parkeasy_android.helpers.notification.EntryActivity;
import com.telvono.parkeasy_android.managers.CreditBalanceApi;
import com.telvono.parkeasy_android.managers.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The user's reservations listed, the parking sessions they open (ending, EV charging), the feedback after parking. */
@RunWith(RobolectricTestRunner.class)
public class MyReservationsTest {

    /**
     * Zone labels as list rows show them, city and zone on two lines joined by a newline; tests
     * compare whole visible texts against these.
     */
    private static final String MID_VALLEY = "Kuala Lumpur\nMid Valley Megamall B2";
    private static final String EV_HUB = "Petaling Jaya\n1 Utama EV Hub";

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void myReservationsListsActiveAndPastTicketsAndSyncsOnSwipe() {
        MainActivity main = AppHost.startSignedUp("+60123000111");
        // The first ticket is cancelled and a second is made for the same zone, so the zone label
        // should appear twice, once under past and once under present reservations.
        Reservation cancelled = reserve("15", 5);
        AppHost.<String>answer("the cancellation", result -> tickets().cancel(main, cancelled, result));
        reserve("15", 5);

        AppHost.myReservations(main, MID_VALLEY);
        // The pattern matches a running countdown such as 29m 41s; waiting for it means the
        // present ticket's timer has started before the texts are read.
        AppHost.waitUntil("the countdown runs",
                () -> visibleTexts(main).stream().anyMatch(text -> text.matches("29m \\d+s")));
        List<String> texts = visibleTexts(main);
        assertTrue(texts.containsAll(List.of("Present Reservations", "Past Reservations", "cancelled")));
        // Exactly two rows carry the label: the cancelled ticket and the active one.
        assertEquals(2, texts.stream().filter(MID_VALLEY::equals).count());

        // This ticket is made after the list loaded, so it can only appear through the refresh the
        // swipe triggers.
        reserve("21", 1);
        SwipeRefreshLayout swipeRefresh = main.findViewById(R.id.swipe_refresh_layout);
        // Every event shares the same down time, so the layout reads them as one gesture; the
        // moves run from y=120 to y=700 in steps of 20, which is 30 moves, far enough to start a
        // refresh, as the next assertion checks.
        long down = SystemClock.uptimeMillis();
        swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 700; y += 20) {
            swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 700, 0));
        assertTrue(swipeRefresh.isRefreshing());
        // The layout tells its listener when its spinner's view animation ends, which the host doesn't draw.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipeRefresh, "mListener")).onRefresh();
        // The second zone's label appearing shows the refresh reloaded the list, and the spinner
        // must be off once it has.
        AppHost.waitUntil("the new ticket is listed", () -> visibleTexts(main).contains(EV_HUB));
        assertFalse(swipeRefresh.isRefreshing());
    }

    @Test
    public void endingASessionAtABarrierWaitsForItToRiseAndPaysFromTheCredit() {
        MainActivity main = AppHost.startSignedUp("+60123000111");
        AppHost.park("31", 10);
        EndSessionActivity endSession = AppHost.openTicket(main, "Bangkok\nSiam Paragon P3", EndSessionActivity.class);

        // Ending at a barrier asks for it to be raised, and the summary screen follows only after
        // Raise barrier is tapped.
        tap(endSession, "End session");
        tap(endSession, "Raise barrier");

        HourlyChargeFeedbackActivity summary = AppHost.next(endSession, HourlyChargeFeedbackActivity.class);
        // Rows 1, 2 and 4 of the price list are checked; row 4's 20.00 matches the -20.00 that
        // shows once the balance has been updated.
        assertEquals("10.00 credits", text(summary, R.id.price_list_row1_column2));
        assertEquals("20.00 credits", text(summary, R.id.price_list_row2_column2));
        assertEquals("20.00 credits", text(summary, R.id.price_list_row4_column2));
        AppHost.waitUntil("the new balance shows", () -> visibleTexts(summary).contains("-20.00"));
    }

    @Test
    public void chargingStartsAndStopsDuringTheSession() {
        MainActivity main = AppHost.startSignedUp("+60123000111");
        AppHost.park("21", 1);
        EndSessionActivity endSession = AppHost.openTicket(main, EV_HUB, EndSessionActivity.class);
        // The charger state loads after the screen opens, so the test waits for Start Charging
        // before tapping it.
        AppHost.waitUntil("the charger is off", () -> visibleTexts(endSession).contains("Start Charging"));

        tap(endSession, "Start Charging");
        // Starting needs a second confirmation; only after it does the button change to Stop
        // Charging.
        tap(endSession, "I've plugged in");
        AppHost.waitUntil("the charger is on", () -> visibleTexts(endSession).contains("Stop Charging"));

        tap(endSession, "Stop Charging");
        AppHost.waitUntil("the charger is off again", () -> visibleTexts(endSession).contains("Start Charging"));
    }

    @Test
    public void ratingAParkingSendsTheStarsAndTheReasons() {
        MainActivity main = AppHost.startSignedUp("+60123000111");
        Reservation reservation = reserve("15", 5);
        AppHost.<Reservation>answer("the activation", result -> tickets().activate(main, reservation, result));
        ActivateReservationActivity activate = AppHost.openTicket(main, MID_VALLEY, ActivateReservationActivity.class);
        AppHost.waitUntil("the parked question shows", () -> visibleTexts(activate).contains("Have you parked your car yet?"));
        // Answering Yes to the parked question leads to the feedback screen.
        tap(activate, "Yes");

        FeedbackReservation feedback = AppHost.next(activate, FeedbackReservation.class);
        ((RatingBar) feedback.findViewById(R.id.reservation_feedback_rating_bar)).setRating(4);
        // 300 ms pass between setting the rating and tapping a reason.
        AppHost.pass(300);
        tap(feedback, "Barrier is slow");
        tap(feedback, "Done");
        tap(feedback, "Submit");

        Map<String, String> sent = host.firstFeedback();
        assertEquals("4.0", sent.get("rating"));
        // The reasons reach the backend as one string, a comments prefix followed by numbered
        // entries starting at comment 0, and the rating as the float text 4.0.
        assertEquals("comments:  comment 0: Barrier is slow", sent.get("feedback"));
        assertEquals(reservation.getBookingId(), sent.get("reservation_id"));
    }

    @Test
    public void theEndedSessionFromItsNotificationTakesARatingAndAComment() {
        MainActivity main = AppHost.startSignedUp("+60123000111");
        Reservation claimed = AppHost.park("21", 1);
        AppHost.<Reservation>answer("the end of the session", result -> tickets().endSession(main, claimed, result));

        // A notification tap is simulated by starting EntryActivity with the ticket's booking id
        // under the ReservationId extra.
        Intent notification = new Intent(main, EntryActivity.class).putExtra("ReservationId", claimed.getBookingId());
        HourlyChargeFeedbackActivity summary = AppHost.next(AppHost.openEntry(notification, true), HourlyChargeFeedbackActivity.class);
        assertTrue(visibleTexts(summary).contains("Session Ended"));

        ((RatingBar) summary.findViewById(R.id.reservation_feedback_rating_bar)).setRating(1);
        AppHost.pass(300);
        tap(summary, "Other");
        // The text field is searched across every window of the screen, not only the activity's
        // own view tree, and the first match is taken; get throws if no window has it.
        AppHost.windows(summary).stream().map(root -> root.findViewById(R.id.b2c_feedback_editText))
                .filter(view -> view != null).findFirst().map(view -> (EditText) view).get().setText("Bays 3+4 had no charger free");
        tap(summary, "OK");
        tap(summary, "Submit");

        Map<String, String> sent = host.firstFeedback();
        assertEquals("1.0", sent.get("rating"));
        assertEquals("comments:  comment 0: Bays 3+4 had no charger free", sent.get("feedback"));
    }

    @Test
    public void clearingTheStoredTicketsKeepsTheStoreForTheNextOnes() {
        MainActivity main = AppHost.startSignedUp("+60123000111");
        Reservation reservation = reserve("15", 5);
        // After clearing, the store must be empty yet still usable: a sync refills it, and the
        // first entry's booking id matches the ticket made before.
        tickets().clearReservationDatabase(main);
        assertEquals(0, tickets().getReservationDatabase(main).size());

        AppHost.<ForegroundDatabase<Reservation>>answer("the sync", result -> tickets().syncReservationDatabase(main, result));
        assertEquals(reservation.getBookingId(), tickets().getReservationDatabase(main).get(0).getBookingId());
    }

    /** Account settings and My Reservations in the main screen, a parking session, a ticket. */
    @Test
    public void closedScreensLeaveNoListenerOnTheAppWideManagers() {
        MainActivity main = AppHost.startSignedUp("+60123000111");
        // The credit manager is taken before the screens open because its listener list is read
        // after they close.
        CreditBalanceApi.CreditBalanceManager credit = UserManager.getInstance(main)
                .getUser(AuthManagerImpl.getInstance(main).getAuthSession()).getCreditBalanceManager();
        AppHost.park("21", 1);
        reserve("15", 5);
        AppHost.openPage(main, R.id.account_settings);
        AppHost.openTicket(main, EV_HUB, EndSessionActivity.class);
        AppHost.openTicket(main, MID_VALLEY, ActivateReservationActivity.class);

        // Once all screens are closed, the listeners still held by the auth manager, the
        // notification manager and the credit manager are gathered into one list.
        AppHost.closeScreens();
        List<Object> listeners = new ArrayList<>();
        listeners.addAll(ReflectionHelpers.getField(AuthManagerImpl.getInstance(main), "_authenticationListener"));
        listeners.addAll(ReflectionHelpers.getField(ParkeasyNotification.getManager(), "_listeners"));
        listeners.addAll(ReflectionHelpers.getField(credit, "_listeners"));
        for (Object listener : listeners) {
            // an anonymous class or lambda is named after the class it is written in
            String host = listener.getClass().getName().split("\\$")[0];
            // The failure message is the class name; a listener written in an Activity or Fragment
            // subclass means that screen is still held by an app-wide manager.
            assertFalse(host, screen(host));
        }
    }

    /**
     * Tells whether a class is an Activity or Fragment subclass; a name that cannot be loaded
     * fails the test with an AssertionError rather than being skipped.
     */
    private static boolean screen(String className) {
        try {
            Class<?> type = Class.forName(className);
            return Activity.class.isAssignableFrom(type) || Fragment.class.isAssignableFrom(type);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
