package com.telvono.parkeasy_android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.csr.btsmart.BtSmartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLockFailureTest extends BluetoothBay {

    @Test
    public void aLockThatRefusesTheKeyShowsTheFailurePopupAndTryAgainConnectsAfresh() {
        ActivateReservationActivity activation = open(ActivateReservationActivity.class, reserveAtZone16());
        BtSmartService.installLock(LOCK_MAC, "00000000000000000000000000000000");

        holdActivateButton(activation);
        AppHost.waitUntil("the failure popup shows", () -> AppHost.visibleTexts(activation).contains("Bluetooth Connection Failed"));
        assertTrue(AppHost.visibleTexts(activation).contains("Please make sure you are near to the bay."));
        assertFalse(AppHost.visibleTexts(activation).contains("Lowering the barrier…"));

        BtSmartService.installLock(LOCK_MAC, LOCK_KEY);
        click(activation, "Try again");
        AppHost.waitUntil("the barrier is lowered", () -> AppHost.visibleTexts(activation).contains("Lowering the barrier…"));
    }
}
