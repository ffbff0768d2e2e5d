/*
 * Tracks the device location in the background and records analytics events when it comes near a
 * fixed list of malls. Work enqueued through enqueueWork, or a plain service start, calls
 * monitorLocation once while the static running flag is clear. That starts a looper thread that
 * registers a low-power listener, with this service as the callback. Each coordinate then reaches
 * onComplete, which checks it against the Mall entries. Within 1200 m it records a one-time
 * approach event per logged-in user and mall; within 500 m it records a near event on every
 * update.
 */
package com.telvono.parkeasy_android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.debug.Mode;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.helpers.LocationHelper;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.utils.LatLngProcessor;

public class LocationTrackingService extends JobIntentService implements AsyncResult<LatLngProcessor.Coordinate> {
    public static final int JOB_ID = 1;
    public static final String INTENT_NAME = "com.telvono.parkeasy_android.LOCATION_TRACKING_SERVICE";
    private static final String TAG = "LocationTrackingService";
    private static final float DISTANCE_THRESHOLD = 500f; // metre
    private static final float APPROACH_THRESHOLD = 1200f; // metre
    private static final long LOCATION_PERMISSION_CHECK_INTERVAL = 600000; // 10 minutes
    private static final long MIN_UPDATE_INTERVAL = 30000; // 30 seconds
    private static final float MIN_UPDATE_DISTANCE = 1000; // 1000 Meters
    private static Context currentContext;
    /**
     * Static, so it is shared by every instance. It keeps a second listener thread from starting
     * and is cleared in onDestroy, or when no listener could start for lack of permission.
     */
    private static boolean running = false;
    /**
     * The looper of the thread that delivers location updates. It outlives the service, so the
     * next tracking thread quits it once it takes the updates over.
     */
    private static Looper trackingLooper;

    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService expects one job id per service class, hence the constant JOB_ID on
        // every enqueue.
        currentContext = context;
        enqueueWork(context, LocationTrackingService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // onHandleWork runs on JobIntentService's background thread. The check-and-set stops
        // repeated work items from starting more listener threads.
        if (!running) {
            running = true;
            monitorLocation();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When tracking is already on, the default handling is used. Otherwise tracking starts
        // here, and START_STICKY asks the system to recreate the service if it is killed.
        if (running) return super.onStartCommand(intent, flags, startId);

        Log.v(TAG, "service started");
        running = true;
        monitorLocation();
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "service stopped");
        // Clearing the flag lets the next enqueue start a new listener thread; that thread then
        // quits the old looper.
        running = false;
        super.onDestroy();
    }

    private void monitorLocation() {
        if (LocationHelper.isPermissionGranted(this)) {
            Log.v(TAG, "tracking started");
            // The location listener needs a thread with a looper
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    // Updates are throttled to MIN_UPDATE_INTERVAL and MIN_UPDATE_DISTANCE. The
                    // old looper is quit only after this new listener has been registered.
                    LocationHelper.setPersistentLowPowerLocationChangeListener(LocationTrackingService.this, MIN_UPDATE_INTERVAL, MIN_UPDATE_DISTANCE, LocationTrackingService.this);
                    if (trackingLooper != null) trackingLooper.quit();
                    trackingLooper = Looper.myLooper();
                    // Blocks this thread and delivers updates until a later tracking thread quits
                    // this looper.
                    Looper.loop();
                }
            }.start();
        } else {
            // Without permission nothing is registered. Clearing the flag lets a later call try
            // again.
            running = false;
        }
    }

    @Override
    public void onComplete(LatLngProcessor.Coordinate coordinate) {
        for (Mall mall : Mall.values()) {
            // In release builds, malls flagged true are skipped here. Of the nine listed, only IOI
            // City Mall and Bangsar Telawi are then checked.
            if (mall.isExcludeInReleaseMode() && Mode.isRelease()) continue;

            if (LatLngProcessor.distanceCalculator(mall.getCoordinate(), coordinate) < APPROACH_THRESHOLD) {
                AuthManager authManager = AuthManagerImpl.getInstance(this);
                // only when the user is logged in and the approach flag for this mall is not set yet
                if (authManager.isLoggedIn() && !SharedPref.isApproachMallNotificationShown(this, authManager.getAuthSession().getUuid(), mall.getId())) {
                    // The flag is stored before the event is tracked, so later updates near the
                    // same mall do not repeat it for this user.
                    SharedPref.setApproachMallNotificationShown(this, authManager.getAuthSession().getUuid(), mall.getId());
                    MixPanel.addParameter("MallId", mall.getId());
                    MixPanel.addParameter("MallName", mall.getName());
                    MixPanel.addParameter("Coordinate", coordinate.getLatitude() + ", " + coordinate.getLongitude());
                    MixPanel.addParameter("Delta Distance in Meter", String.valueOf(MIN_UPDATE_DISTANCE));
                    MixPanel.addParameter("Delta Time in Millisecond", String.valueOf(MIN_UPDATE_INTERVAL));
                    MixPanel.addParameter("Threshold", String.valueOf(APPROACH_THRESHOLD));
                    MixPanel.track(this, MixPanel.BasicEventName.APPROACH_MALL);
                    MixPanel.flush();
                }
            }
        }

        // Unlike the approach loop, this one has no release-mode filter and no shown-once flag, so
        // a device within 500 m tracks NEAR_MALL on every update. Example: at 300 m from a mall
        // both checks pass; at 800 m only the approach check does.
        for (Mall mall : Mall.values()) {
            if (LatLngProcessor.distanceCalculator(mall.getCoordinate(), coordinate) < DISTANCE_THRESHOLD) {
                MixPanel.addParameter("MallId", mall.getId());
                MixPanel.addParameter("MallName", mall.getName());
                MixPanel.addParameter("Coordinate", coordinate.getLatitude() + ", "+coordinate.getLongitude());
                MixPanel.addParameter("Delta Distance in Meter", String.valueOf(MIN_UPDATE_DISTANCE));
                MixPanel.addParameter("Delta Time in Millisecond", String.valueOf(MIN_UPDATE_INTERVAL));
                MixPanel.addParameter("Threshold", String.valueOf(DISTANCE_THRESHOLD));
                MixPanel.track(this, MixPanel.BasicEventName.NEAR_MALL);
                MixPanel.flush();
            }
        }
    }

    /**
     * Reads the shared static flag, so it reports whether any instance has started a listener
     * thread.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Fixed mall list: analytics id, display name, whether to skip the mall in the approach check
     * of release builds, and its coordinate.
     */
    private enum Mall {

        SUNWAY_PYRAMID("5", "Sunway Pyramid", true, new LatLngProcessor.Coordinate(3.073055, 101.607776)),
        ONE_U("10", "One Utama", true, new LatLngProcessor.Coordinate(3.150398, 101.615097)),
        MID_VALLEY("11", "Mid Valley", true, new LatLngProcessor.Coordinate(3.117365, 101.677857)),
        SUNWAY_VELOCITY("97", "Sunway Velocity", true, new LatLngProcessor.Coordinate(3.127103, 101.725018)),
        IOI_CITY_MALL("9", "IOI City Mall", false, new LatLngProcessor.Coordinate(2.9709031, 101.7136339)),
        KLCC("99", "KLCC", true, new LatLngProcessor.Coordinate(3.157569, 101.712186)),
        BANGSAR("27", "Bangsar Telawi", false, new LatLngProcessor.Coordinate(3.131999, 101.671062)),
        TWIN_ARK("98", "Twin Ark", true, new LatLngProcessor.Coordinate(3.051368, 101.679959)),
        NEW_EDEN("97", "New Eden", true, new LatLngProcessor.Coordinate(3.050998, 101.680603));

        private String id;
        private String name;
        private boolean excludeInReleaseMode;
        private LatLngProcessor.Coordinate coordinate;

        private Mall(String id, String name, boolean excludeInReleaseMode, LatLngProcessor.Coordinate coordinate) {
            this.id = id;
            this.name = name;
            this.excludeInReleaseMode = excludeInReleaseMode;
            this.coordinate = coordinate;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isExcludeInReleaseMode() {
            return excludeInReleaseMode;
        }

        public LatLngProcessor.Coordinate getCoordinate() {
            return coordinate;
        }
    }
}
