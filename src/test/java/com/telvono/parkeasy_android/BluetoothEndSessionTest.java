package com.telvono.parkeasy_android;

import static org.junit.Assert.assertTrue;

import com.telvono.parkeasy_android.entities.Reservation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BluetoothEndSessionTest extends BluetoothBay {

    @Test
    public void endingTheSessionRaisesTheBarrierAndShowsTheCharges() {
        AtomicReference<Reservation> claimed = new AtomicReference<>();
        user().getTicketManager().activate(main, reserveAtZone16(), activated ->
                user().getTicketManager().reportSuccessClaim(activated.getResult(), result -> claimed.set(result.getResult())));
        AppHost.waitUntil("the session is open", () -> claimed.get() != null);
        EndSessionActivity session = open(EndSessionActivity.class, claimed.get());

        session.findViewById(R.id.end_session_button).performClick();
        click(session, "Raise barrier");

        HourlyChargeFeedbackActivity summary = AppHost.next(session, HourlyChargeFeedbackActivity.class);
        assertTrue(AppHost.visibleTexts(summary).contains("3.00 credits"));
    }
}
