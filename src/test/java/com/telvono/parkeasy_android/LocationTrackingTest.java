package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.mixpanel.android.mpmetrics.MPConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

/** Location tracking near malls for a signed-in user (a class of its own: one sign-in per process). */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final AppRule host = new AppRule();

    @Before
    public void takeMixpanelOffline() {
        // tracked events stay in Mixpanel's queue
        MPConfig.getInstance(app).setOfflineMode(() -> true);
    }

    @Test
    public void nearAMallTheTrackerReportsTheApproachOnceAndEveryVisit() {
        AppHost.signUp(app, "+60112223344", "Aina", "aina@example.com");
        MainActivity main = host.startApp();

        // the user allows the location access MainActivity asks for
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // the system runs the job MainActivity enqueued
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(LocationTrackingService.class.getName(), jobs.get(0).getService().getClassName());
        Robolectric.buildService(LocationTrackingService.class).create().get()
                .onHandleWork(new android.content.Intent(LocationTrackingService.INTENT_NAME));

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AppHost.waitUntil("the tracker listens for locations", () -> provider(locationManager) != null);
        // at IOI City Mall, a minute later far from any mall, a minute later back at the mall
        shadowOf(locationManager).simulateLocation(fix(provider(locationManager), 2.9709031, 101.7136339, 1));
        shadowOf(locationManager).simulateLocation(fix(provider(locationManager), 2.9, 101.6, 2));
        shadowOf(locationManager).simulateLocation(fix(provider(locationManager), 2.9709031, 101.7136339, 3));

        AppHost.waitUntil("both visits are tracked", () -> tracked("Near Mall") == 2);
        assertEquals(1, tracked("Approach Mall"));
    }

    /** The location provider the app listens to, once it does. */
    private static String provider(LocationManager locationManager) {
        for (String provider : locationManager.getAllProviders()) {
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
        location.setElapsedRealtimeNanos(minute * 60_000_000_000L);
        return location;
    }

    /** How many events of the name wait in Mixpanel's queue. */
    private int tracked(String event) {
        File queue = app.getDatabasePath("mixpanel");
        if (!queue.exists()) {
            return 0;
        }
        int count = 0;
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(queue.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor events = database.rawQuery("SELECT data FROM events", null)) {
            while (events.moveToNext()) {
                if (event.equals(new JSONObject(events.getString(0)).getString("event"))) {
                    count++;
                }
            }
        } catch (JSONException | RuntimeException e) {
            return 0;
        }
        return count;
    }
}
