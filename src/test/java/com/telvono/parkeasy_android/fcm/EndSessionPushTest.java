package com.telvono.parkeasy_android.fcm;

import static com.telvono.parkeasy_android.fcm.PushHost.SENDER;
import static com.telvono.parkeasy_android.fcm.PushHost.deliver;
import static com.telvono.parkeasy_android.fcm.PushHost.notificationTexts;
import static com.telvono.parkeasy_android.fcm.PushHost.notifications;
import static com.telvono.parkeasy_android.fcm.PushHost.reserveABay;
import static com.telvono.parkeasy_android.fcm.PushHost.runInBackground;
import static com.telvono.parkeasy_android.fcm.PushHost.started;
import static com.telvono.parkeasy_android.fcm.PushHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telvono.parkeasy_android.AppHost;
import com.telvono.parkeasy_android.AppRule;
import com.telvono.parkeasy_android.HourlyChargeFeedbackActivity;
import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.managers.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** "EndSession" pushes to a signed-in user (a class of its own: one sign-in per process). */
@RunWith(RobolectricTestRunner.class)
public class EndSessionPushTest {

    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppRule host = new AppRule();

    @Test
    public void anEndedSessionOpensItsFeedbackInMyReservationsOrFromItsNotification() {
        AuthSession session = AppHost.signUp(app, "+60112223344", "Aina", "aina@example.com");
        String first = reserveABay(session);
        String second = reserveABay(session);
        MainActivity main = host.startApp();
        main.getNavigationView().getMenu().performIdentifierAction(R.id.b2c_ticket, 0);
        AppHost.waitUntil("My Reservations lists the reservations", () -> listed(session, first));

        deliver(SENDER, "title", "EndSession", "reservationId", first);
        assertEquals(first, feedbackOn(main));
        assertTrue(notifications().isEmpty());

        // the user leaves the app
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        runInBackground();

        deliver(SENDER, "title", "EndSession", "reservationId", second);
        assertEquals(Collections.singletonList("Your parking session has been ended. Tap here for more detail."),
                notificationTexts());
        assertEquals(second, feedbackOn(tap(notifications().get(0), true)));
    }

    /** The reservation the feedback screen the activity started is for. */
    private static String feedbackOn(Activity activity) {
        Reservation reservation = started(activity, HourlyChargeFeedbackActivity.class).getParcelableExtra("Reservation");
        return reservation.getBookingId();
    }

    private boolean listed(AuthSession session, String reservationId) {
        try {
            return UserManager.getInstance(app).getUser(session).getTicketManager()
                    .getReservationDatabase(app).queryWithPrimaryKey(reservationId) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
