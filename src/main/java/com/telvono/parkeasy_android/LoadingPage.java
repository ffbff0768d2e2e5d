/*
 * Shows the splash screen while it asks a VersionManager for the minimum and store app versions,
 * then either blocks on a forced-update popup, offers an optional update, or moves on. onCreate
 * records the start time, reads the first-start preference and arms a 5-second timer, and onResume
 * starts the version request. Whichever comes first, the timer or a version result, leads to
 * finishLoadingPage. That method is the only code here that opens the next screen: it cancels the
 * timer, pads the wait up to the splash time, then starts the next activity. When the server
 * reports a location list version at least as new as the stored one, the zone list is synced as
 * well.
 */
package com.telvono.parkeasy_android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.helpers.ITimer;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.helpers.VersionManager;
import com.telvono.parkeasy_android.helpers.WorldTime;
import com.telvono.parkeasy_android.helpers.zone_data.ZoneDataManager;
import com.telvono.parkeasy_android.utils.TextStyling;

import java.util.TimerTask;

/**
 * Splash screen: spins the logo, checks the required app version, and then opens the tutorial
 * (HTW_Activity) on a first start, else MainActivity. Neither is opened sooner than SPLASH_TIME_OUT
 * after onCreate.
 */
public class LoadingPage extends AppCompatActivity {
    /**
     * Name of the preferences file whose "first_time" entry decides, in finishLoadingPage, whether
     * the tutorial is shown. It is public, so it can be read outside this class.
     */
    public static final String FirstTimePREF = "first_time_p2p";

    /**
     * Minimum time in milliseconds the splash stays up, measured from startingTimestamp.
     * finishLoadingPage waits out whatever part of it has not yet passed.
     */
    private static final int SPLASH_TIME_OUT = 3000;
    private static final String TAG = "LoadingPage";
    /**
     * Set while an update popup is up, so a repeated onResume or a second result cannot stack
     * another popup. The button handlers clear it.
     */
    boolean isUpdatePopupShowing = false;
    Animation rotation;
    View animation_view;
    /**
     * Value of "first_time" read in onCreate. Null, meaning no entry, sends the user to
     * HTW_Activity; any stored value sends them to MainActivity.
     */
    String first_time_status;
    VersionManager versionManager;
    /**
     * Caps how long the page waits for the version check: after 5000 ms it tracks a timeout event
     * and calls finishLoadingPage. It is cancelled when a result arrives and in onDestroy.
     */
    ITimer maxLoadingTimeCounter;
    /**
     * Taken at the start of onCreate with WorldTime. finishLoadingPage subtracts it from the
     * current time to get the elapsed splash time.
     */
    long startingTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startingTimestamp = WorldTime.currentTimeMillis();

        setContentView(R.layout.activity_loading_page);

        SharedPreferences IntroPagePreference = getSharedPreferences(FirstTimePREF, Context.MODE_PRIVATE);
        // Read only once here, so a value written while this activity lives is not seen until the
        // next launch.
        first_time_status = IntroPagePreference.getString("first_time", null);

        // Start the spinning logo animation and restart it each time it ends
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = LoadingPage.this;
                // onCreate already runs on the UI thread, so this block runs at once, before
                // onResume starts the version check.
                rotation = AnimationUtils.loadAnimation(context, R.anim.rotate);
                rotation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Restarting from onAnimationEnd loops the spin indefinitely. The
                        // isFinishing check stops it once the page is closing, so no new cycle
                        // starts on a dying activity.
                        if (!isFinishing()) {
                            animation_view.startAnimation(rotation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                });
                // The listener reads animation_view only after the first cycle ends, so assigning
                // it here, after the listener is set, is enough.
                animation_view = (View) findViewById(R.id.logo_spinning);
                animation_view.startAnimation(rotation);
            }
        });


        maxLoadingTimeCounter = new ITimer();
        // Runs on the timer's thread. finishLoadingPage posts its navigation to the main looper,
        // so it can be called from here.
        maxLoadingTimeCounter.schedule(new TimerTask() {
            @Override
            public void run() {
                MixPanel.track(LoadingPage.this, MixPanel.BasicEventName.CHECK_UPDATE_TIMEOUT);
                finishLoadingPage();
            }
        }, 5000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onresume");
        // The version request is made on every resume, so returning from the Play Store page
        // repeats the check and can show the popup again.
        MixPanel.superProperties(LoadingPage.this, "Page", "LoadingPage");

        // Check parkeasy app version
        Log.d(TAG, "get version #");
        versionManager = new VersionManager(LoadingPage.this);
        // Both outcomes arrive through this callback, and each returns early if the activity is
        // already finishing.
        versionManager.getMininumVersionRequirement(new VersionManager.MinVersionResultCallback() {
            @Override
            public void onRequestSuccess(final VersionManager.MinVersionRequirement minVersionRequirement) {
                if (isFinishing()) {
                    return;
                }

                MixPanel.track(LoadingPage.this, MixPanel.BasicEventName.CHECK_UPDATE);

                android.util.Log.d(TAG, "min app version: " + minVersionRequirement.getAppMinVersion());
                android.util.Log.d(TAG, "playstore version: " + minVersionRequirement.getPlayStoreVersion());
                android.util.Log.d(TAG, "current app version: " + 179);

                // Stops the 5-second timeout so it cannot call finishLoadingPage while the user is
                // still deciding in an update popup.
                if(maxLoadingTimeCounter != null){
                    maxLoadingTimeCounter.cancel();
                }

                // The literal 179 is compared as the current version, as the log line above labels
                // it. Example: a minimum of 180 forces the update; a minimum of 179 falls through
                // to the store check, where a store version of 181 only suggests an update.
                if (179 < minVersionRequirement.getAppMinVersion()) { // force update
                    MixPanel.addParameter("UpdatedVersionRequired", String.valueOf(minVersionRequirement.getAppMinVersion()));
                    MixPanel.track(LoadingPage.this, MixPanel.BasicEventName.MUST_UPDATE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Guards against showing a second copy when onResume runs again while
                            // a popup is already up.
                            if(!isUpdatePopupShowing) {
                                isUpdatePopupShowing = true;
                                Spanned spanned = TextStyling.styleUnderline("I don't want to").getSpanned();
                                // Button 1 opens the store page. Button 2 leads to a second popup
                                // whose only ways out are the store or finish(), so a forced
                                // update never reaches finishLoadingPage.
                                Popup.twoButtonPopupWithDrawableGraphic(LoadingPage.this, "Update Required", "Oh no! Your current version of ParkEasy is outdated. Please update, so that we continue to serve you.", R.drawable.b2c_nav_to_ent_graphic, "Update now", spanned, new Popup.ButtonClickListener2() {
                                    @Override
                                    public void onButton1Clicked() {
                                        isUpdatePopupShowing = false;
                                        MixPanel.addParameter("UpdatedVersionRequired", String.valueOf(minVersionRequirement.getAppMinVersion()));
                                        MixPanel.track(LoadingPage.this, MixPanel.BasicEventName.USER_ACCECPT_FORCE_UPDATE);
                                        openPlaystoreParkeasyPage();
                                    }

                                    @Override
                                    public void onButton2Clicked() {
                                        isUpdatePopupShowing = false;
                                        Spanned spanned2 = TextStyling.styleUnderline("Quit").getSpanned();
                                        Popup.twoButtonPopupWithDrawableGraphic(LoadingPage.this, "I'm sorry!", "You are unable to proceed without updating the app.\nUpdate pleeease :(", R.drawable.begging_face,
                                                "Okay! Update now!", spanned2, new Popup.ButtonClickListener2() {
                                                    @Override
                                                    public void onButton1Clicked() {
                                                        isUpdatePopupShowing = false;
                                                        MixPanel.addParameter("UpdatedVersionRequired", String.valueOf(minVersionRequirement.getAppMinVersion()));
                                                        MixPanel.track(LoadingPage.this, MixPanel.BasicEventName.USER_ACCECPT_FORCE_UPDATE);
                                                        openPlaystoreParkeasyPage();
                                                    }

                                                    @Override
                                                    public void onButton2Clicked() {
                                                        isUpdatePopupShowing = false;
                                                        MixPanel.addParameter("UpdatedVersionRequired", String.valueOf(minVersionRequirement.getAppMinVersion()));
                                                        MixPanel.track(LoadingPage.this, MixPanel.BasicEventName.USER_REFUSE_FORCE_UPDATE);
                                                        // Closes this activity without opening any next
                                                        // screen.
                                                        finish();
                                                    }
                                                });
                                    }
                                });
                            }
                        }
                    });
                } else if (179 < minVersionRequirement.getPlayStoreVersion()) {
                    // Suggest update
                    MixPanel.addParameter("UpdatedVersionRequired", String.valueOf(minVersionRequirement.getPlayStoreVersion()));
                    MixPanel.track(LoadingPage.this, MixPanel.BasicEventName.SUGGEST_UPDATE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isUpdatePopupShowing){
                                isUpdatePopupShowing = true;
                                Spanned spanned = TextStyling.styleUnderline("Maybe later").getSpanned();
                                Popup.twoButtonPopupWithDrawableGraphic(LoadingPage.this, "Update Recommended", "Oh no! Your current version of ParkEasy is outdated. Would you like to update the latest version?",
                                        R.drawable.b2c_nav_to_ent_graphic, "Update now", spanned, new Popup.ButtonClickListener2() {
                                            @Override
                                            public void onButton1Clicked() {
                                                isUpdatePopupShowing = false;
                                                MixPanel.addParameter("UpdatedVersionRequired", String.valueOf(minVersionRequirement.getPlayStoreVersion()));
                                                MixPanel.track(LoadingPage.this, MixPanel.BasicEventName.USER_ACCEPT_SUGGEST_UPDATE);
                                                openPlaystoreParkeasyPage();
                                            }

                                            @Override
                                            public void onButton2Clicked() {
                                                isUpdatePopupShowing = false;
                                                MixPanel.addParameter("UpdatedVersionRequired", String.valueOf(minVersionRequirement.getPlayStoreVersion()));
                                                MixPanel.track(LoadingPage.this, MixPanel.BasicEventName.USER_REFUSE_SUGGEST_UPDATE);
                                                // Declining the suggestion carries on through
                                                // finishLoadingPage, unlike the forced case.
                                                finishLoadingPage();
                                            }
                                        });
                            }
                        }
                    });
                } else {
                    MixPanel.track(LoadingPage.this, MixPanel.BasicEventName.NO_UPDATE);
                    finishLoadingPage();
                }

                android.util.Log.v(TAG, "minVersionRequirement.getLocationListVersion() : " + minVersionRequirement.getLocationListVersion());
                android.util.Log.v(TAG, "SharedPref.getLocationVersion(LoadingPage.this) : " + SharedPref.getLocationVersion(LoadingPage.this));
                // Syncs when the server's location list version is greater than or equal to the
                // stored one, so equal versions sync too. Example: server 4 and stored 4 syncs;
                // server 3 and stored 4 does not. This runs after whichever update branch was
                // taken, even while a popup is showing.
                if(minVersionRequirement.getLocationListVersion() >= SharedPref.getLocationVersion(LoadingPage.this)){
                    ZoneDataManager zoneDataManager = ZoneDataManager.getInstance(getApplication());
                    zoneDataManager.syncLocationList();
                }

            }

            @Override
            public void onRequestFail() {
                if (isFinishing()) {
                    return;
                }

                // A failed request is handled like the timeout: the same event is tracked and the
                // page moves on without blocking the user.
                MixPanel.track(LoadingPage.this, MixPanel.BasicEventName.CHECK_UPDATE_TIMEOUT);
                finishLoadingPage();
            }
        });
    }

    /**
     * Waits out the rest of the splash time, then opens the tutorial while "first_time" is unset,
     * else MainActivity, with this page's extras.
     * Example: 1200 ms elapsed waits 1800 ms; 3500 ms elapsed waits 200 ms.
     */
    public void finishLoadingPage(){
        Log.d(TAG, "finish loading page");
        // On the failure route the timer is still armed when this method is reached, so it is
        // cancelled here.
        if(maxLoadingTimeCounter != null){
            maxLoadingTimeCounter.cancel();
        }
        // 200 ms is the fallback when the splash time has already passed or the computed wait is
        // out of range.
        long timeToWait = 200;
        if(WorldTime.currentTimeMillis() - startingTimestamp <= SPLASH_TIME_OUT){
            timeToWait = SPLASH_TIME_OUT - (WorldTime.currentTimeMillis() - startingTimestamp);
            // The clock is read again on the line above, so a tiny negative result is possible;
            // that is reset to 200. A wait above SPLASH_TIME_OUT happens only when elapsed time is
            // negative: elapsed -500 gives 3500, which becomes 200. Elapsed of exactly 3000 gives
            // a wait of 0.
            if(timeToWait < 0 || timeToWait > SPLASH_TIME_OUT){
                timeToWait = 200;
            }
            Log.d(TAG, "time diff in milli: " + (WorldTime.currentTimeMillis() - startingTimestamp));
        }

        Log.d(TAG, "time to wait: " + timeToWait);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Pass the intent extras on to the main page
                String mUrl = getIntent().getStringExtra("Url");
                String reservationId = getIntent().getStringExtra("ReservationId");
                Log.d(TAG, "reservation id: " + reservationId);

                // The loading_page extra marks the intent as coming from this page. Url and
                // ReservationId are copied across even when they are null.
                Intent intent = new Intent(LoadingPage.this, first_time_status == null ? HTW_Activity.class : MainActivity.class);
                intent.putExtra("loading_page", "loading_page");
                intent.putExtra("Url", mUrl);
                intent.putExtra("ReservationId", reservationId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // finish() takes the splash off the back stack, so pressing Back on the next
                // screen does not return here.
                finish();
            }
        }, timeToWait);

    }

    @Override
    protected void onDestroy() {
        // Cancelling prevents the timeout from tracking an event and calling finishLoadingPage on
        // a destroyed activity.
        if(maxLoadingTimeCounter != null){
            maxLoadingTimeCounter.cancel();
        }
        super.onDestroy();
    }

    private void openPlaystoreParkeasyPage() {
        String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
