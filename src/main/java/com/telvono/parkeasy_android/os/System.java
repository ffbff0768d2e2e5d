/*
 * Static helpers that drive Android system services and intents for the app: waking the screen and
 * lifting the keyguard, holding wake locks, showing or hiding the soft keyboard, spotting
 * tablet-sized screens, and launching dialer, browser, map and share targets. Most methods either
 * take a service from the passed Context or build an Intent and start it. Some check
 * resolveActivity first, so a missing handler skips the launch instead of throwing. wakeUpScreen
 * relies on the timed acquireWakeLock overload, which schedules its own release on the main
 * looper. No state is kept between calls beyond constants.
 */
package com.telvono.parkeasy_android.os;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.custom_view.share_adapter.ArrayAdapterWithIcon;
import com.telvono.parkeasy_android.custom_view.share_adapter.ShareItemObject;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.helpers.notification.EntryActivity;
import com.telvono.parkeasy_android.utils.LatLngProcessor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class System {

    public static final String PARKEASY_HELPLINE = "+60100000000";

    private static final String TAG = "System";
    private static final String PERFIX_DEFAULT_GOOGLE_NAVIGATE = "google.navigation:q=";
    private static final String PERFIX_DEFAULT_NAVIGATE_LINK_BY_ADDRESS = "geo:0,0?q=";
    /**
     * Prefix for geo URIs; shareCoordinate appends "lat,lng" to it.
     */
    private static final String PERFIX_DEFAULT_NAVIGATE_LINK_BY_COORDINATES = "geo:";

    /**
     * Disables the keyguard and turns the screen on if it is off
     *
     * @param context activity's context
     */
    public static void wakeUpScreen(final Context context) {
        //disable key guard
        final String SCREEN_STATE_TAG = "disable key guard";
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The lock object stays local, so this method never re-enables the keyguard it disables
        // here.
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock(SCREEN_STATE_TAG);
        keyguardLock.disableKeyguard();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Holds a screen-bright lock for 3 * 1000 = 3000 ms. ACQUIRE_CAUSES_WAKEUP turns the
        // screen on when the lock is taken, and the release is posted to the main looper.
        acquireWakeLock(context, 3 * 1000);
        boolean isScreenOn = false;
        // isInteractive exists from API 20; older releases fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= 20) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }
        Log.d(TAG, "isScreenOn: " + isScreenOn);
        // Runs only if the screen still reads as off after the wake lock; resolveActivity
        // returning null skips startActivity, which would otherwise throw
        // ActivityNotFoundException.
        if (!isScreenOn) {
            Intent intent = new Intent(Intent.ACTION_SCREEN_ON);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            );
            if (intent.resolveActivity(context.getPackageManager()) != null)
                context.startActivity(intent);
        }
    }

    /**
     * Starts EntryActivity as a launcher would; FLAG_ACTIVITY_NEW_TASK is required when context is
     * not an Activity.
     */
    public static void resumeActivityStack(final Context context) {
        Log.d(TAG, "resume activity stack");

        Intent intent = new Intent(context, EntryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        context.startActivity(intent);

    }

    public static void hideKeyboard(Activity activity) {
        hideKeyboard(activity, null);
    }

    /**
     * A non-null v replaces the window's focused view as the source of the window token; with
     * neither, nothing happens.
     */
    public static void hideKeyboard(Activity activity, View v) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getWindow().getCurrentFocus();
        if(v != null)
            currentFocusedView = v;

        if (currentFocusedView != null)
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    /**
     * A null tv does nothing; flag 0 asks for the keyboard as an explicit request.
     */
    public static void showKeyboard(Activity activity, TextView tv) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(tv != null)
            imm.showSoftInput(tv, 0);
    }

    /**
     * Acquired with no timeout, so the caller owns the returned lock and must release it.
     */
    public static PowerManager.WakeLock acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "acquire");
        wakeLock.acquire();
        return wakeLock;
    }

    /**
     * timeout is in milliseconds; the lock is not returned and is released by the posted Runnable
     * once the delay passes.
     */
    public static void acquireWakeLock(Context context, long timeout) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "acquire");
        wakeLock.acquire();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                wakeLock.release();
            }
        }, timeout);
    }

    /**
     * Masks screenLayout down to its size bits and counts large or xlarge as a tablet; small and
     * normal screens give false.
     */
    public static boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * ACTION_DIAL only pre-fills the dialer and leaves placing the call to the user; number is
     * appended to "tel:" as given.
     */
    public static void openDialer(Context context, @PhoneNumber String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        context.startActivity(intent);
    }

    /**
     * Opens url in whatever app handles ACTION_VIEW for it.
     */
    public static void shareWebUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * May start two activities in turn, a geo: view and a web directions link with the point as
     * destination (daddr), each only if some app resolves it.
     */
    public static void shareCoordinate(Context context, LatLngProcessor.Coordinate coordinate) {
        Log.d(TAG, "share coordinate, lat: " + coordinate.getLatitude() + ", lng: " + coordinate.getLongitude());

        // Locale.ENGLISH keeps '.' as the decimal mark so the URI stays parseable, and %f prints
        // six decimals: 3.1415, 101.6869 gives geo:3.141500,101.686900.
        String coordinateUri = String.format(
                Locale.ENGLISH,
                PERFIX_DEFAULT_NAVIGATE_LINK_BY_COORDINATES + "%f,%f",
                coordinate.getLatitude(),
                coordinate.getLongitude()
        );
        Intent coordinateIntent = new Intent(Intent.ACTION_VIEW);
        coordinateIntent.setData(Uri.parse(coordinateUri));
        if (coordinateIntent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(coordinateIntent);
        
        // Plain concatenation prints doubles in Double.toString form, e.g. daddr=3.1415,101.6869.
        String navigationUri = "http://maps.google.com/maps?daddr=" + coordinate.getLatitude() + "," + coordinate.getLongitude();
        Intent uriIntent = new Intent(Intent.ACTION_VIEW);
        uriIntent.setData(Uri.parse(navigationUri));
        if (uriIntent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(uriIntent);
    }

    /**
     * Lists every app accepting a plain-text send in a custom dialog rather than the system
     * chooser; message goes as EXTRA_TEXT, and contentUrl is used only on the Facebook path.
     */
    public static void shareReferralCode(final  Activity activity, final String message, final String contentUrl){
        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        // The adapter is built from this same list in the same order, so the clicked index which
        // maps straight back to its ResolveInfo.
        final List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(sendIntent, 0);
        List<ShareItemObject> shareItemObjects = new ArrayList<>();
        for (ResolveInfo info : activities){
            shareItemObjects.add(new ShareItemObject(info.loadLabel(activity.getPackageManager()).toString(),
                    info.loadIcon(activity.getPackageManager())));
        }

        final ArrayAdapterWithIcon arrayAdapterWithIcon = new ArrayAdapterWithIcon(activity, shareItemObjects);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Please choose your sharing method");
        builder.setAdapter(arrayAdapterWithIcon, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo info = activities.get(which);

                // Records the referral code and chosen package before dispatch, so the event is
                // logged whatever happens in the share itself.
                MixPanel.addParameter("ReferralCode", SharedPref.getPromoCode(activity));
                MixPanel.addParameter("Channel", info.activityInfo.packageName);
                MixPanel.track(activity, MixPanel.BasicEventName.SHARE_CHANNEL_SELECTED);

                // Matches the Facebook app by a package name held in resources and shares through
                // the SDK dialog with the link, message as quote and a fixed hashtag.
                if (info.activityInfo.packageName.equals(activity.getString(R.string.facebook_package_name))) {
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(contentUrl))
                            .setContentTitle("ParkEasy")
                            .setQuote(message)
                            .setShareHashtag(new ShareHashtag.Builder().setHashtag("#ParkEasy").build())
                            .build();
                    ShareDialog.show(activity, content);
                } else {
                    // setPackage sends straight to the chosen app without another chooser;
                    // sendIntent is shared across clicks, so each click overwrites the package.
                    sendIntent.setPackage(info.activityInfo.packageName);
                    activity.startActivity(sendIntent);
                }
            }
        });
        AlertDialog customSharingMethod = builder.create();
        customSharingMethod.show();
    }

    /**
     * Probes by package name; NameNotFoundException means the maps app is not installed.
     */
    public static boolean isGoogleMapsInstalled(Context context) {
        try
        {
            context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }


    /**
     * Source-retention marker on openDialer's parameter; it documents intent only and is gone at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PhoneNumber{}

}
