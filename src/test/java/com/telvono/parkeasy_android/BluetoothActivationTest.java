package com.telvono.parkeasy_android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivationTest extends BluetoothBay {

    @Test
    public void holdingActivateLowersTheBarrierAndParkingOpensTheSession() {
        ActivateReservationActivity activation = open(ActivateReservationActivity.class, reserveAtZone16());

        holdActivateButton(activation);
        AppHost.waitUntil("the barrier is lowered", () -> AppHost.visibleTexts(activation).contains("Lowering the barrier…"));
        click(activation, "I've parked");

        EndSessionActivity session = AppHost.next(activation, EndSessionActivity.class);
        assertTrue(AppHost.visibleTexts(session).contains("Hourly Charging"));
    }
}
