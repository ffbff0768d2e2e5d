/*
 * Process-wide setup and shutdown. On create it records the app version for analytics, registers
 * an auth listener that sets a journey id, starts network time sync and initialises zone data.
 * Activities report starts and leave hints here: a leave hint schedules a five-minute check that
 * ends the process if the app is not in the foreground, and a start cancels that check. It also
 * exposes the base context statically, lazily builds the analytics tracker, and finds the unpaused
 * activity by reflection on the framework's activity thread.
 */
package com.telvono.parkeasy_android.custom_activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;

import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthenticationChangeListener;
import com.telvono.parkeasy_android.config.TimerConfig;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.firebase_database.ParkeasyUserFirebaseConsole;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.ForegroundCheckTask;
import com.telvono.parkeasy_android.helpers.ITimer;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.helpers.WorldTime;
import com.telvono.parkeasy_android.helpers.database.helper.PhotoDatabaseHelper;
import com.telvono.parkeasy_android.helpers.zone_data.ZoneDataManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class ParkeasyApplication extends Application {
    private static final String TAG = "ParkeasyApplication";
    private static final int DEFAULT_BUTTON_COLOR = 1;
    /**
     * Mixpanel tweak read under the name Button Color with a default of 1; buttonColorTweakResult
     * starts at the same default.
     */
    public static Tweak<Integer> buttonColor = MixpanelAPI.intTweak("Button Color", DEFAULT_BUTTON_COLOR);
    public static int buttonColorTweakResult = DEFAULT_BUTTON_COLOR;
    private Tracker mTracker;

    // keep referenced for auth callback
    AuthManager authManager;

    private static Context context;
    @Override
    public void onCreate() {
        super.onCreate();


        Log.v(TAG, "oncreate");
        String previousVersion = SharedPref.getPreviousVersion(this);

        // If the stored version differs from the current one, START_APP is sent with
        // PreviousVersion and the new version is stored. A first run only stores the version with
        // no event, and an unchanged version does nothing.
        if(previousVersion!=null){
            if(!previousVersion.equals(getVersionName())){
                MixPanel.addParameter("PreviousVersion", previousVersion);
                MixPanel.track(this, MixPanel.BasicEventName.START_APP);
                SharedPref.setPreviousVersion(this, getVersionName());
            }
        }else{
            SharedPref.setPreviousVersion(this, getVersionName());
        }

        authManager = AuthManagerImpl.getInstance(this);
        authManager.addAuthChangeListener(new AuthenticationChangeListener() {
            @Override
            public void onAuthChange(Result<AuthSession> signInResult) {
                if(signInResult.isSuccess()){
                    // The journey id is the session uuid with the current millis appended, so each
                    // successful sign-in gets a new id; onTerminate clears it.
                    MixPanel.superProperties(ParkeasyApplication.this, "JourneyId", (authManager.getAuthSession().getUuid()+System.currentTimeMillis()));
                }
            }
        });

        //init crashlytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // start syncing with network time server
        WorldTime.sync(new WorldTime.NtpHandler() {
            @Override
            public void onRequestSuccess(long clockOffset) {
                android.util.Log.d("worldTime", "synced, offset: "+clockOffset);
            }
        });

        // initiate zonedata manager
        ZoneDataManager.getInstance(this);
    }

    public void onUserResume(){
        Log.v(TAG, "user came back");
        // Null until the first leave hint. Cancelling stops the pending termination check.
        if(appInactiveTerminatingTimer!=null){
            appInactiveTerminatingTimer.cancel();
        }
    }

    ITimer appInactiveTerminatingTimer;
    public void onUserLeaveHint() {
        Log.v(TAG, "user leave hint");
        // Each hint replaces the field with a new timer, and onUserResume cancels whichever timer
        // the field holds.
        appInactiveTerminatingTimer = new ITimer();
        // Fires once after TimerConfig.MINUTE × 5 = 300000 ms.
        appInactiveTerminatingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.v(TAG, "self terminating after inactivity");
                try {
                    // get() blocks this timer thread until ForegroundCheckTask reports whether the
                    // app is in the foreground.
                    boolean isForeground = new ForegroundCheckTask().execute(ParkeasyApplication.this).get();
                    // Foreground is handled like a user return; otherwise onTerminate shuts the
                    // process down.
                    if(isForeground){
                        onUserResume();
                    }else{
                        onTerminate();
                    }
                } catch (InterruptedException e) {
                    // If the check itself fails, a fresh five-minute wait is scheduled instead of
                    // terminating.
                    e.printStackTrace();
                    onUserLeaveHint();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    onUserLeaveHint();
                }
            }
        }, TimerConfig.MINUTE*5);
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        // Clears the journey id, disconnects and releases the user console, and closes the photo
        // database. System.exit(0) then ends the process, because the platform does not call
        // onTerminate on real devices.
        MixPanel.superProperties(this, "JourneyId", null);
        ParkeasyUserFirebaseConsole.getInstance(this).disconnectFromServer();
        ParkeasyUserFirebaseConsole.getInstance(this).killInstance();
        PhotoDatabaseHelper.close();
        super.onTerminate();
        System.exit(0);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The base context is stored here so the static getters work during onCreate; it is not
        // the Application object itself.
        context=base;
        MultiDex.install(this);
    }

    public static String getVersionName(){
        // Returns the string "null", not a null reference, while no context is set, so onCreate's
        // equals comparison gets a non-null value.
        if(context==null){
            return "null";
        }
        if(context.getString(R.string.app_version_name)==null){
            return "null";
        }
        return context.getString(R.string.app_version_name);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker from
     * R.xml.global_tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * Reads the private mActivities map of ActivityThread and returns the activity of the first
     * record whose paused flag is false; iteration order decides which one wins if several are
     * unpaused. Any reflective lookup failure surfaces as an exception.
     */
    public static Activity getActivity() throws Exception {
        Class activityThreadClass = Class.forName("android.app.ActivityThread");
        Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
        Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
        activitiesField.setAccessible(true);

        Map<Object, Object> activities;

        // From API 19 the map is an ArrayMap and before that a HashMap; both are read through the
        // Map interface.
        if (Build.VERSION.SDK_INT >= 19) {
            activities = (ArrayMap<Object, Object>) activitiesField.get(activityThread);
        }else {
            activities = (HashMap<Object, Object>) activitiesField.get(activityThread);
        }

        for (Object activityRecord : activities.values()) {
            android.util.Log.d("GetActivity", "activity record: "+activityRecord.toString());
            Class activityRecordClass = activityRecord.getClass();
            Field pausedField = activityRecordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);
            if (!pausedField.getBoolean(activityRecord)) {
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);
                android.util.Log.d("GetActivity", "activity found: "+activity.getTitle());
                return activity;
            }
        }
        // Reached when the map is empty or every record is paused.
        throw new Exception("Could not get current active activity");
    }
}
