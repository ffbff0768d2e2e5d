/*
 * Runs the app's background behaviour under Robolectric, with JUnit's AppHost rule hosting each
 * test: clock sync with no reachable time server, the exit timer armed when the app is left, the
 * popup on a lost network, and mall events from location tracking. The mall test counts Mixpanel
 * events by reading the library's local queue database with tracked(), because offline mode keeps
 * them there. The static helpers reach into framework internals through reflection and Robolectric
 * shadows: the Timer's task queue, the thread running the tracker, and the provider that has
 * listeners.
 */
package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.mixpanel.android.mpmetrics.MPConfig;
import com.telvono.parkeasy_android.custom_activities.HostedParkeasyApplication;
import com.telvono.parkeasy_android.helpers.SntpClient;
import com.telvono.parkeasy_android.helpers.WorldTime;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** What the app does while the user is away or the device changes under it: time, network, location. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Each test here runs on the same Robolectric application that the app's services and
     * receivers see, so its shadows, such as the connectivity, location and job scheduler ones,
     * affect the app.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** No time server answers: a loopback port nothing listens on. */
    @BeforeClass
    public static void silenceTheTimeServer() throws SocketException {
        // Binding port 0 lets the system pick a free loopback UDP port. The try block closes the
        // socket before any test runs, so the property names a port that nothing listens on.
        try (DatagramSocket unused = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty(SntpClient.SERVER_PROPERTY, InetAddress.getLoopbackAddress().getHostAddress() + ":" + unused.getLocalPort());
        }
    }

    @Test
    public void withNoTimeServerTheAppKeepsTheDeviceClock() {
        AppHost.pass(500);

        // With no answer from the server, the app's clock stays unsynchronized and falls back to
        // the device clock, within a one-second tolerance.
        assertFalse(WorldTime.isTimeSynchronized());
        assertEquals(System.currentTimeMillis(), WorldTime.currentTimeMillis(), 1000);
    }

    @Test
    public void fiveMinutesAwayInTheBackgroundEndTheApp() throws Exception {
        MainActivity main = AppHost.startApp();
        long leftAt = System.currentTimeMillis();
        AppHost.leaveApp(main);

        // The exit timer is a private field of the application, read by reflection. The expected
        // time is five minutes after leaving, 300,000 ms past leftAt, within one second.
        TimerTask exit = scheduledTask(ReflectionHelpers.getField(main.getApplication(), "appInactiveTerminatingTimer"));
        assertEquals(leftAt + 5 * 60_000, exit.scheduledExecutionTime(), 1000);
        // The counter is static and shared by all tests, so the check compares against the value
        // taken before the task runs, not against zero.
        int terminations = HostedParkeasyApplication.terminations;
        // five minutes on, the timer's thread runs it
        Thread timerThread = new Thread(exit);
        // The task is run at once on a thread of its own, with join waiting for it to finish, so
        // the test does not wait five minutes.
        timerThread.start();
        timerThread.join();

        assertEquals(terminations + 1, HostedParkeasyApplication.terminations);
    }

    @Test
    public void losingTheNetworkShowsTheNoInternetPopup() {
        MainActivity main = AppHost.startApp();

        // Marking the default network inactive alone is not enough. The broadcast that follows is
        // what prompts the app's connectivity receiver to check again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        AppHost.waitUntil("the no-internet popup shows", () -> AppHost.visibleTexts(main).contains("No Internet"));
    }

    @Test
    public void nearAMallTheTrackerReportsTheApproachOnceAndEveryVisit() {
        // tracked events stay in Mixpanel's queue
        MPConfig.getInstance(app).setOfflineMode(() -> true);
        // Signing up first matters because the tracker reports mall events for a signed-up user.
        AppHost.signUp(app, "+60112223344", "Aina", "aina@example.com");
        MainActivity main = AppHost.startApp();

        // the user allows the location access MainActivity asks for
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The shadow must grant the permissions before the result reaches the activity, so that
        // its later permission checks pass.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // the system runs the job MainActivity enqueued
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // This assumes the tracker's job is the first pending job.
        assertEquals(LocationTrackingService.class.getName(), jobs.get(0).getService().getClassName());
        ServiceController<LocationTrackingService> service = Robolectric.buildService(LocationTrackingService.class).create();
        // Calling onHandleWork directly stands in for the system running the job.
        service.get().onHandleWork(new Intent(LocationTrackingService.INTENT_NAME));

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location listeners are registered on another thread, so the test polls until some
        // provider has one before simulating fixes.
        AppHost.waitUntil("the tracker listens for locations", () -> provider(locationManager) != null);
        // at IOI City Mall, a minute later far from any mall, a minute later back at the mall
        shadowOf(locationManager).simulateLocation(fix(provider(locationManager), 2.9709031, 101.7136339, 1));
        // The fix() helper spaces the three fixes one minute apart: at the mall at minute 1, away
        // from it at minute 2, back at minute 3. That gives two Near Mall visits but only one
        // Approach Mall event.
        shadowOf(locationManager).simulateLocation(fix(provider(locationManager), 2.9, 101.6, 2));
        shadowOf(locationManager).simulateLocation(fix(provider(locationManager), 2.9709031, 101.7136339, 3));

        AppHost.waitUntil("both visits are tracked", () -> tracked("Near Mall") == 2);
        assertEquals(1, tracked("Approach Mall"));

        // the job's service ends once the tracking thread runs; the next start runs the job again
        Thread firstTracker = trackingThread();
        service.destroy();
        Robolectric.buildService(LocationTrackingService.class).create().get()
                .onHandleWork(new Intent(LocationTrackingService.INTENT_NAME));
        AppHost.waitUntil("the first tracking thread ends", () -> !firstTracker.isAlive());
        // After the restart, leaving the mall at minute 4 and returning at minute 5 should add
        // exactly one more Near Mall, bringing the count from 2 to 3.
        shadowOf(locationManager).simulateLocation(fix(provider(locationManager), 2.9, 101.6, 4));
        shadowOf(locationManager).simulateLocation(fix(provider(locationManager), 2.9709031, 101.7136339, 5));
        AppHost.waitUntil("the next visit is tracked once", () -> tracked("Near Mall") == 3);
    }

    /** The thread that delivers the tracker's location updates. */
    private static Thread trackingThread() {
        // Every live thread's stack is scanned. The first thread with a frame from a class nested
        // in LocationTrackingService (name plus "$") is taken, and map order decides which one
        // wins if there are several.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(LocationTrackingService.class.getName() + "$")) {
                    return thread.getKey();
                }
            }
        }
        throw new AssertionError("no thread tracks locations");
    }

    /** The task a timer holds next (java.util.Timer keeps it in its private queue). */
    private static TimerTask scheduledTask(Timer timer) throws ReflectiveOperationException {
        Field queueField = Timer.class.getDeclaredField("queue");
        queueField.setAccessible(true);
        Object queue = queueField.get(timer);
        Field tasksField = queue.getClass().getDeclaredField("queue");
        tasksField.setAccessible(true);
        // Timer's TaskQueue keeps a heap starting at index 1, so slot 1 holds the task due
        // soonest.
        return ((TimerTask[]) tasksField.get(queue))[1];
    }

    /** The location provider the app listens to, once it does. */
    private static String provider(LocationManager locationManager) {
        for (String provider : locationManager.getAllProviders()) {
            // The first provider with at least one registered update listener is the one the
            // tracker uses. Until one registers, the method returns null.
            if (!shadowOf(locationManager).getLocationUpdateListeners(provider).isEmpty()) {
                return provider;
            }
        }
        return null;
    }

    private static Location fix(String provider, double latitude, double longitude, int minute) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The minute is turned into elapsed-realtime nanoseconds, e.g. minute 3 gives
        // 180,000,000,000 ns, so each fix is newer than the last.
        location.setElapsedRealtimeNanos(minute * 60_000_000_000L);
        return location;
    }

    /** How many events of the name wait in Mixpanel's queue. */
    private int tracked(String event) {
        File queue = app.getDatabasePath("mixpanel");
        // Before Mixpanel writes anything the database file does not exist, which counts as zero
        // events.
        if (!queue.exists()) {
            return 0;
        }
        int count = 0;
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(queue.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor events = database.rawQuery("SELECT data FROM events", null)) {
            while (events.moveToNext()) {
                // Each queued row holds a JSON payload, and only those whose "event" field matches
                // are counted.
                if (event.equals(new JSONObject(events.getString(0)).getString("event"))) {
                    count++;
                }
            }
        } catch (JSONException | RuntimeException e) {
            // Any read or parse failure also yields 0, so a waitUntil poll simply tries again
            // later.
            return 0;
        }
        return count;
    }
}
