/*
 * Drives the Bluetooth barrier at zone 16 through the UI: activation from a reservation, a lock
 * that refuses the key, and raising the barrier at session end. BtSmartService.installLock sets
 * the key the lock accepts, and reservation() gives the activation tests a shared starting screen
 * through AppHost.
 */
package com.telvono.parkeasy_android;

import static com.telvono.parkeasy_android.AppHost.holdLongClickButton;
import static com.telvono.parkeasy_android.AppHost.tap;
import static com.telvono.parkeasy_android.AppHost.visibleTexts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.csr.btsmart.BtSmartService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A reservation at zone 16, whose Bluetooth lock (MAC C0:FF:EE:16:00:01) the backend replacement
 * installs: the barrier lowers on activation and rises when the session ends.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothBarrierTest {

    /**
     * This is the ticket's two-line label, the city and the bay, used to find it in the list.
     */
    private static final String KLCC = "Kuala Lumpur\nKLCC P1 Smart Lock Bay";
    private static final String LOCK_MAC = "C0:FF:EE:16:00:01";
    private static final String LOCK_KEY = "A1B2C3D4E5F60718293A4B5C6D7E8F90";

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void holdingActivateLowersTheBarrierAndParkingOpensTheSession() {
        ActivateReservationActivity activation = reservation();

        holdLongClickButton(activation, 1300);
        AppHost.waitUntil("the barrier is lowered", () -> visibleTexts(activation).contains("Lowering the barrier…"));
        tap(activation, "I've parked");

        EndSessionActivity session = AppHost.next(activation, EndSessionActivity.class);
        assertTrue(visibleTexts(session).contains("Hourly Charging"));
    }

    @Test
    public void aLockThatRefusesTheKeyShowsTheFailurePopupAndTryAgainConnectsAfresh() {
        ActivateReservationActivity activation = reservation();
        // Installing a different key makes the lock refuse the app's key, so activation must fail.
        BtSmartService.installLock(LOCK_MAC, "00000000000000000000000000000000");

        holdLongClickButton(activation, 1300);
        AppHost.waitUntil("the failure popup shows", () -> visibleTexts(activation).contains("Bluetooth Connection Failed"));
        assertTrue(visibleTexts(activation).contains("Please make sure you are near to the bay."));
        // The barrier must not report lowering once the connection has failed.
        assertFalse(visibleTexts(activation).contains("Lowering the barrier…"));

        // Restoring LOCK_KEY before tapping Try again shows that the retry connects afresh rather
        // than reusing the failed attempt.
        BtSmartService.installLock(LOCK_MAC, LOCK_KEY);
        tap(activation, "Try again");
        AppHost.waitUntil("the barrier is lowered", () -> visibleTexts(activation).contains("Lowering the barrier…"));
    }

    @Test
    public void endingTheSessionRaisesTheBarrierAndShowsTheCharges() {
        MainActivity main = AppHost.startSignedUp("+60111600016");
        AppHost.park("16", 2);
        EndSessionActivity session = AppHost.openTicket(main, KLCC, EndSessionActivity.class);

        tap(session, "End session");
        // Two taps are needed: End session first, then Raise barrier.
        tap(session, "Raise barrier");

        HourlyChargeFeedbackActivity summary = AppHost.next(session, HourlyChargeFeedbackActivity.class);
        // The charge summary shows 3.00 credits for the two-unit park made by AppHost.park.
        assertTrue(visibleTexts(summary).contains("3.00 credits"));
    }

    /** A new user's reservation at zone 16, opened from My Reservations. */
    private static ActivateReservationActivity reservation() {
        // Each call starts a new signed-up user with the same phone number, then reserves zone 16
        // and opens that ticket.
        MainActivity main = AppHost.startSignedUp("+60111600016");
        AppHost.reserve("16", 2);
        return AppHost.openTicket(main, KLCC, ActivateReservationActivity.class);
    }
}
