/*
 * Checks a CountdownTimer from start to end. A callback records each tick's counter and the thread
 * that onTerminated runs on. The test waits until termination is seen, then compares the recorded
 * ticks and checks that this thread has finished.
 */
package com.telvono.parkeasy_android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telvono.parkeasy_android.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The countdowns that screens run (ticket validity, helpline unlock, progress auto-cancel). */
@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {

    @Test
    public void aCountdownTicksUntilItsPeriodAndThenEndsItsThread() throws InterruptedException {
        List<Integer> ticks = new ArrayList<>();
        // Set from the thread that runs onTerminated. Its non-null value is the condition the wait
        // below polls for.
        AtomicReference<Thread> endedOn = new AtomicReference<>();
        new CountdownTimer().registerCallback(100, 30, new CountdownTimer.CountdownCallback() {
            @Override
            public void onInterval(int counter) {
                ticks.add(counter);
            }

            @Override
            public void onTerminated() {
                endedOn.set(Thread.currentThread());
            }
        });

        AppHost.waitUntil("the countdown ends", () -> endedOn.get() != null);
        // With the arguments 100 and 30, the counter must run 1, 2, 3, 4 in order, with no other
        // tick recorded by the time termination is seen.
        assertEquals(List.of(1, 2, 3, 4), ticks);
        // The join is bounded at two seconds, so a thread that keeps running fails the check below
        // instead of hanging the test.
        endedOn.get().join(2000);
        assertFalse(endedOn.get().isAlive());
    }
}
