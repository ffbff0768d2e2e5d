package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telvono.parkeasy_android.custom_activities.HostedParkeasyApplication;
import com.telvono.parkeasy_android.fcm.PushHost;
import com.telvono.parkeasy_android.helpers.SntpClient;
import com.telvono.parkeasy_android.helpers.WorldTime;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

/** What the app does while the user is away or the device changes under it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Rule
    public final AppRule host = new AppRule();

    /** No time server answers: a loopback port nothing listens on. */
    @BeforeClass
    public static void silenceTheTimeServer() throws SocketException {
        try (DatagramSocket unused = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty(SntpClient.SERVER_PROPERTY, "127.0.0.1:" + unused.getLocalPort());
        }
    }

    @Test
    public void withNoTimeServerTheAppKeepsTheDeviceClock() {
        AppHost.pass(500);

        assertFalse(WorldTime.isTimeSynchronized());
        assertEquals(System.currentTimeMillis(), WorldTime.currentTimeMillis(), 1000);
    }

    @Test
    public void fiveMinutesAwayInTheBackgroundEndTheApp() throws Exception {
        MainActivity main = host.startApp();
        // the user presses Home; the system then ranks the app as background
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnUserLeaving(main);
        long leftAt = System.currentTimeMillis();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        PushHost.runInBackground();

        TimerTask exit = scheduledTask(ReflectionHelpers.getField(main.getApplication(), "appInactiveTerminatingTimer"));
        assertEquals(leftAt + 5 * 60_000, exit.scheduledExecutionTime(), 1000);
        int terminations = HostedParkeasyApplication.terminations;
        // five minutes on, the timer's thread runs it
        Thread timerThread = new Thread(exit);
        timerThread.start();
        timerThread.join();

        assertEquals(terminations + 1, HostedParkeasyApplication.terminations);
    }

    @Test
    public void losingTheNetworkShowsTheNoInternetPopup() {
        MainActivity main = host.startApp();

        Context app = main.getApplicationContext();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        AppHost.waitUntil("the no-internet popup shows", () -> AppHost.visibleTexts(main).contains("No Internet"));
    }

    /** The task a timer holds next (java.util.Timer keeps it in its private queue). */
    private static TimerTask scheduledTask(Timer timer) throws ReflectiveOperationException {
        Field queueField = Timer.class.getDeclaredField("queue");
        queueField.setAccessible(true);
        Object queue = queueField.get(timer);
        Field tasksField = queue.getClass().getDeclaredField("queue");
        tasksField.setAccessible(true);
        return ((TimerTask[]) tasksField.get(queue))[1];
    }
}
