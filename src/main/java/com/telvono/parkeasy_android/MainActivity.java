/*
 * Hosts the app's main screen. onCreate sets up the payment configuration, OneSignal, Firebase
 * Remote Config, Crashlytics and a Play install-referrer lookup, and builds the toolbar and
 * navigation drawer. It also registers an auth-change listener that, after each successful
 * sign-in, loads the User and wires payments, push identity and a delayed reservation count.
 * onResume matches that User to the current auth session, refreshes the drawer header and credit
 * balance, and re-shows the previous fragment. Drawer items, toolbar taps, launch extras and push
 * data route to fragments by name or start other activities. Shared state includes the static
 * Credits text, which updateCreditBalance writes and onDestroy clears, and the single no-internet
 * popup with its flags, driven by the connectivity receiver registered in onCreate and
 * unregistered in onDestroy.
 */
package com.telvono.parkeasy_android;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.onesignal.OSInAppMessageAction;
import com.onesignal.OneSignal;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthenticationChangeListener;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.ExtendedFragmentActivity;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification.ParkeasyNotification;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification.ParkeasyNotificationContent;
import com.telvono.parkeasy_android.custom_view.CustomListViewAdapter;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.debug.Mode;
import com.telvono.parkeasy_android.entities.CreditBalance;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.fcm.FCMInstanceIDService;
import com.telvono.parkeasy_android.fcm.FcmReceiver;
import com.telvono.parkeasy_android.fcm.ParkeasyFCM;
import com.telvono.parkeasy_android.firebase_database.ParkeasyUserFirebaseConsole;
import com.telvono.parkeasy_android.fragments.wrapper.NavigationDrawerFragment;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.gesture.Gesture;
import com.telvono.parkeasy_android.helpers.Connectivity;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.helpers.database.helper.ForegroundDatabase;
import com.telvono.parkeasy_android.managers.StripePaymentManager;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.utils.Param;
import com.telvono.parkeasy_android.utils.Regex;
import com.stripe.android.CustomerSession;
import com.stripe.android.EphemeralKeyUpdateListener;
import com.stripe.android.Stripe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is passed to FCMInstanceIDService.registerFcmTokenReceiver in onCreate and to
 * ParkeasyFCM.registerMixpanelFcmDelegate on sign-in, and both registrations are undone in
 * onDestroy.
 */
public class MainActivity extends ExtendedFragmentActivity implements FCMInstanceIDService.FcmTokenReceiver, FcmReceiver {
    /**
     * Current signed-in User, set by the sign-in listener, by onResume or on demand by
     * countReservation. updateCreditBalance and the ReservationId launch path read it directly, so
     * it must be set whenever authManager reports a login.
     */
    public User user;
    AuthManager authManager;
    AuthenticationChangeListener signInListener;
    UserManager userManager;
    /**
     * Makes MixPanel.identify and the Crashlytics user id run once per activity instance, on the
     * first onResume that finds a signed-in session.
     */
    public boolean identified = false;
    /**
     * Static, so the last balance text outlives this instance. It is "-" when signed out, null
     * after a failed sync or after onDestroy, and otherwise the server balance with commas turned
     * into dots.
     */
    public static String Credits;
    /**
     * Set to true by NetworkChangeReceiver when a broadcast reports that no network is available.
     */
    Boolean manual_dc = false;
    /**
     * Last FCM registration token handed to the completion listener in onResume. It is null until
     * one fetch has succeeded.
     */
    private String token = null;
    /**
     * True while popup_no_internet is on screen. oneButtonInternetPopup checks it before showing,
     * and it is reset by the popup's button or by onResume once the network is back.
     */
    boolean popupisVisible = false;
    PopupWindow popup_no_internet;
    /**
     * Created with the activity, registered for CONNECTIVITY_ACTION in onCreate and unregistered
     * in onDestroy.
     */
    NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    boolean view_created = false;
    /**
     * Built by callPlayReferrerAPI and read by getReferrerData, which must run only after the
     * connection reports OK.
     */
    InstallReferrerClient referrerClient;
    private static final String TAG = "Main Activity";
    /**
     * Static banner title. countReservation rebuilds it as "<n> Reservation Active" before
     * pushing, and dismisses banners by this same string.
     */
    private static String activeReservationTitle = "1 Reservation Active";

    /**
     * Reads the Play install referrer and pulls the utm_source, utm_campaign and utm_content
     * values out of its query string. A non-empty campaign is stored as the unclaimed referral
     * code, and source and campaign are stored as install source and referrer. This happens only
     * while the stored install source still equals "organic" (any case), so once a different
     * source is saved, later referrers change nothing. Example:
     * "utm_source=ads&utm_campaign=AB12&utm_content=x" yields source "ads" and campaign "AB12".
     */
    public void getReferrerData() throws RemoteException {
        String referrerUrl = "";
        String source ="",campaing ="",content = "";
        ReferrerDetails response = referrerClient.getInstallReferrer();
        referrerUrl = response.getInstallReferrer();
        long referrerClickTime = response.getReferrerClickTimestampSeconds();
        long appInstallTime = response.getInstallBeginTimestampSeconds();
        boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
        Log.d(TAG, "referrerUrl : " + referrerUrl);
        Log.d(TAG, "referrerClickTime : " + referrerClickTime);
        Log.d(TAG, "appInstallTime : " + appInstallTime);
        Log.d(TAG, "instantExperienceLaunched : " + instantExperienceLaunched);

        if (!TextUtils.isEmpty(referrerUrl)) {
            // Each "&"-separated pair is matched by substring, not by exact key, and its value is
            // everything after the first "=". If a pair has no "=", indexOf returns -1, so
            // substring(0) keeps the whole pair. When two pairs match the same key, the later one
            // wins.
            String[] parts = referrerUrl.split("&");
            for (String s : parts) {
                if (s.contains("utm_source")) {
                    source = s.substring(s.indexOf("=") + 1);
                }
                if (s.contains("utm_campaign")) {
                    campaing = s.substring(s.indexOf("=") + 1);
                }
                if (s.contains("utm_content")) {
                    content = s.substring(s.indexOf("=") + 1);
                }
            }
            Log.d(TAG, "source : " + source);
            Log.d(TAG, "campaign : " + campaing);
            Log.d(TAG, "content : " + content);
            // An empty campaign leaves all stored attribution untouched, even when a source was
            // found.
            if (campaing.length()>0){
                if (SharedPref.getPersistentInstallSource(this).equalsIgnoreCase("organic")) {
                    SharedPref.setUnclaimedReferralCode(this, campaing);
                    SharedPref.setPersistentInstallSource(this, source);
                    SharedPref.setDeviceAppInstallationSource(this, source);
                    SharedPref.setPersistentInstallReferrer(this, campaing);
                    SharedPref.setDeviceAppInstallationReferrer(this, campaing);
                }
            }
        }
    }

    /**
     * Opens an asynchronous connection to the Play install-referrer service. The answer arrives in
     * onInstallReferrerSetupFinished, which reads the referrer only on OK and then ends the
     * connection whatever the response code.
     */
    private void callPlayReferrerAPI() {
        Log.d(TAG, "InstallReferrerClient --- start connection");
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        try {
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Response codes not listed here skip the switch without logging and still
                    // reach endConnection.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            Log.d(TAG, "Connection established.");
                            try {
                                // Runs on the listener callback. A RemoteException is only
                                // printed, so attribution is skipped for this launch.
                                getReferrerData();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            Log.d(TAG, "FEATURE_NOT_SUPPORTED ");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            Log.d(TAG, "SERVICE_UNAVAILABLE");
                            break;
                    }
                    // Closing the connection after this single callback means the referrer is read
                    // at most once per onCreate.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            });
        } catch (Exception e) {
            // Exceptions from startConnection itself are only logged, and onCreate carries on.
            Log.d(TAG, "InstallReferrerClient thrown exception : " + e.getMessage());

        }
    }

    /**
     * Request code for the coarse-location request. onRequestPermissionsResult goes by permission
     * name, not by this code.
     */
    public static final int REQUEST = 2;

    /**
     * Runs each time the activity returns to the foreground. When signed in, it reloads the User
     * if the session changed, identifies the user once, fetches an FCM token, fills the drawer
     * header, re-syncs credits and restores the previous fragment. When signed out, it hides the
     * account block. In both cases it clears the no-internet popup if the network is back and
     * starts the Firebase B2C data monitor.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The account block in the drawer header is visible only while signed in.
        LinearLayout accountInfo = (LinearLayout) getDrawerHeaderView().findViewById(R.id.account_info);
        if (signedIn(this)) {
            AuthSession currentAuthSession = AuthSessionImpl.getCurrentAuthSession(this);
            // A new User is built only when none is held or when its session id differs from the
            // current session's, so signing in as someone else swaps the user.
            if (user == null) {
                user = userManager.getUser(currentAuthSession);
            } else {
                if (!user.authSession.getSessionId().equals(currentAuthSession.getSessionId())) {
                    user = userManager.getUser(currentAuthSession);
                }
            }
            if (!identified) {
                Log.d(TAG, "onresume, not identified");
                MixPanel.identify(this);
                identified = true;
                // The Crashlytics user id is the session id, not a profile field.
                FirebaseCrashlytics.getInstance().setUserId(currentAuthSession.getSessionId());
            }
            // The token arrives after this method returns, so the listener only stores it in the
            // field for a later resume.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            // Get new FCM registration token
                            token = task.getResult();
                        }
                    });
            // Because the fetch above completes later, this check sees the token stored by an
            // earlier resume. On the first resume it is still null, and the update is skipped.
            if (token != null) {
                user.updateFcmId(token);
            }
            if (accountInfo.getVisibility() == View.INVISIBLE) {
                accountInfo.setVisibility(View.VISIBLE);
            }

            ((TextView) getDrawerHeaderView().findViewById(R.id.nav_drawer_name)).setText(currentAuthSession.getProfile().getName());
            ((TextView) getDrawerHeaderView().findViewById(R.id.nav_drawer_credit_balance)).setText(Credits);
            // The header already shows the cached Credits text set just above, and this sync
            // replaces it when the server answers.
            updateCreditBalance();

            // Re-shows whatever fragment the handler last displayed, but only on the signed-in
            // path.
            getFragmentHandler().showPreviousFragment();
        } else {
            if (accountInfo.getVisibility() == View.VISIBLE) {
                accountInfo.setVisibility(View.INVISIBLE);
            }
        }
        // The no-internet alert is cleared here only when it was showing and a network is
        // available now; otherwise popupisVisible keeps its value.
        if (Connectivity.isNetworkAvailable(MainActivity.this) && popupisVisible) {
            if (popup_no_internet != null) {
                popup_no_internet.dismiss();
            }
            popupisVisible = false;
        }
        //register listener
        ParkeasyUserFirebaseConsole.getInstance(this).getB2cApi().monitorAllFirebaseB2cData();
    }

    /**
     * Order matters: the layout, toolbar and drawer must exist before the header, navigation view
     * and toggle are used below. userManager and authManager must be set before onResume and
     * countReservation read them. The launch intent's "Url" and "ReservationId" extras are handled
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clearing the bundle before super.onCreate means fragments and view state saved by the
        // framework are not restored, so a recreated activity starts again from the "ParkEasy"
        // fragment.
        if (savedInstanceState != null) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        // The payment configuration gets the application context, not this activity.
        StripePaymentManager.getInstance().initPaymentConfiguration(this.getApplicationContext());

        //one signal
        OneSignal.initWithContext(this);
        OneSignal.setAppId("ONESIGNAL_APP_ID");

        // The in-app message click handler only logs the action's fields at verbose level and
        // takes no navigation action.
        OneSignal.setInAppMessageClickHandler(new OneSignal.OSInAppMessageClickHandler() {
            @Override
            public void inAppMessageClicked(OSInAppMessageAction action) {
                OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "getClickUrl: " + action.getClickUrl());
                OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "getClickName: " + action.getClickName());
                OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "getUrlTarget: " + action.getUrlTarget());
                OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "getOutcomes: " + action.getOutcomes());
                OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "getPrompts: " + action.getPrompts());
                OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "doesCloseMessage: " + action.doesCloseMessage());
            }
        });

        //firebase remote config
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Sets a 30-second minimum fetch interval. Values come from R.xml.remote_config_defaults
        // until fetched values are activated.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(30)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Runs before setContentView. Its result arrives later on the referrer callback and
        // touches only shared preferences, not views.
        callPlayReferrerAPI();

        // Crash collection is switched on explicitly on every onCreate.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        Log.d(TAG, "starting layout");
        setContentView(R.layout.activity_main);

        // These base-class setup calls take view ids from activity_main, so they must come after
        // setContentView.
        setupToolbar(R.id.toolbar, R.id.toolbar_title, R.id.title_bar_text_logo, R.id.credit_bar_layout, R.id.toolbar_notification_layout);
        setNavigationView(R.id.nav_view);
        setupNavigationDrawer(R.layout.component_nav_header_main);

        this.userManager = UserManager.getInstance(this);
        authManager = AuthManagerImpl.getInstance(this);
        // The listener is kept in signInListener so onDestroy can remove it. On a successful
        // result it builds the User, registers the Mixpanel FCM delegate, schedules a reservation
        // count, requests a Stripe ephemeral key, starts the customer session and links the
        // OneSignal external id and email. Failed results are ignored.
        authManager.addAuthChangeListener(signInListener = result -> {
            if (result.isSuccess()) {

                user = userManager.getUser(result.getResult());
                ParkeasyFCM.registerMixpanelFcmDelegate(MainActivity.this);

                // Posted 2000 ms later to the main looper, so the badge and banner views are
                // updated on the main thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        countReservation();
                    }
                }, 2000);

                //stripe
                StripePaymentManager.getInstance().createEphemeralKey(Stripe.API_VERSION, new EphemeralKeyUpdateListener() {
                    // Both ephemeral-key outcomes are only printed to stdout. A failure does not
                    // stop the customer session set up below.
                    @Override
                    public void onKeyUpdate(@NonNull String s) {
                        System.out.println("createEphemeralKey - onKeyUpdate");
                    }

                    @Override
                    public void onKeyUpdateFailure(int i, @NonNull String s) {
                        System.out.println("createEphemeralKey - onKeyUpdateFailure : " + s);
                    }
                });
                // The customer session uses StripePaymentManager as its key provider.
                CustomerSession.initCustomerSession(getApplicationContext(), StripePaymentManager.getInstance());

                //one signal
                String externalId = user.authSession.getUuid();
                // The session UUID becomes the OneSignal external id and is also stored as the
                // $onesignal_user_id Mixpanel people property, so both services share one id.
                OneSignal.setExternalUserId(externalId, new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
                    @Override
                    public void onSuccess(JSONObject results) {
                        // Push, email and sms are each parsed in their own try block, so a
                        // malformed entry for one channel still lets the others be logged.
                        try {
                            if (results.has("push") && results.getJSONObject("push").has("success")) {
                                boolean isPushSuccess = results.getJSONObject("push").getBoolean("success");
                                OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Set external user id for push status: " + isPushSuccess);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (results.has("email") && results.getJSONObject("email").has("success")) {
                                boolean isEmailSuccess = results.getJSONObject("email").getBoolean("success");
                                OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Set external user id for email status: " + isEmailSuccess);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (results.has("sms") && results.getJSONObject("sms").has("success")) {
                                boolean isSmsSuccess = results.getJSONObject("sms").getBoolean("success");
                                OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Set external user id for sms status: " + isSmsSuccess);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(OneSignal.ExternalIdError error) {
                        OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Set external user id done with error: " + error.toString());
                    }
                });
                MixPanel.setPeopleProp(MainActivity.this, "$onesignal_user_id", externalId);
                // Any exception from reading the profile email or from setEmail is printed and
                // ignored, so the rest of the listener still completes.
                try {
                    OneSignal.setEmail(user.authSession.getProfile().getEmail());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Both the token receiver and the connectivity receiver registered here are undone in
        // onDestroy.
        FCMInstanceIDService.registerFcmTokenReceiver(this);
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The overflow icon is set before the toolbar becomes the support action bar.
        getToolbar().setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.p2p_swap_arrow));
        setSupportActionBar(getToolbar());


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer, and syncState makes the
        // icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        // Starts on the "ParkEasy" fragment. The names passed to showFragment here and in the
        // drawer listener must match those the fragment handler knows.
        getFragmentHandler().showFragment("ParkEasy");
        getToolbar().setTitle(R.string.parker_fragment_title);
        getToolbar().setTitleTextColor(getResources().getColor(R.color.parkeasyBgblue));

        // A triple tap on the drawer header opens the environment picker, but only when
        // Mode.isDebug() is true.
        new Gesture.TripleTapButton(getDrawerHeaderView()).setTripleTapListener(new Gesture.TripleTapListener() {
            @Override
            public void onTripleTapped(View v) {
                if (Mode.isDebug()) {
                    changeEnvironmentPopup();
                }
            }
        });
        // Maps each drawer menu id to a fragment name. An id not listed still closes the drawer
        // and returns true, which marks the item as selected.
        getNavigationView().setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Handle navigation view item clicks here.
                int id = item.getItemId();
                if (id == R.id.p2p) {
                    getFragmentHandler().showFragment("ParkEasy");
                } else if (id == R.id.more_services) {
                    getFragmentHandler().showFragment("More Services");
                } else if (id == R.id.add_credits) {
                    getFragmentHandler().showFragment("Add Credit");
                } else if (id == R.id.promo_code) {
                    getFragmentHandler().showFragment("Free Credit");
                } else if (id == R.id.account_settings) {
                    getFragmentHandler().showFragment("Account Settings");
                } else if (id == R.id.about_us) {
                    getFragmentHandler().showFragment("About Us");
                } else if (id == R.id.need_help) {
                    getFragmentHandler().showFragment("Help");
                } else if (id == R.id.feedback) {
                    getFragmentHandler().showFragment("Feedback");
                } else if (id == R.id.b2c_ticket) {
                    getFragmentHandler().showFragment("My Reservations");
                } else if (id == R.id.pay_ticket) {
                    getFragmentHandler().showFragment("Pay Ticket");
                } else if (id == R.id.memberships) {
                    getFragmentHandler().showFragment("Memberships");
                }
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
        });
        // Turns off scrollbar fading on the navigation view's first child so its scrollbar stays
        // visible.
        getNavigationView().getChildAt(0).setScrollbarFadingEnabled(false);

        // Add navigation drawer listener
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                //hide keyboard when drawer slide on screen
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard on each slide callback, so it is gone while the drawer
                // moves over any focused field.
                imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the drawer refreshes the reservation badge and the credit balance, so
                // the menu shows current numbers.
                countReservation();
                updateCreditBalance();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Shows the update popup when Play services are not available. The rest of onCreate
        // continues either way.
        checkGooglePlayServices();


        // Only logs the theme's action bar height in pixels and has no other effect.
        final TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int mActionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            Log.d("Toolbar Height", "" + mActionBarSize);
        }

        // Location tracking starts here when location is already granted, otherwise once the
        // answer arrives in onRequestPermissionsResult.
        if (checkLocationandSinchPermissions()) {
            LocationTrackingService.enqueueWork(this, new Intent(LocationTrackingService.INTENT_NAME));
        }

        // A "Url" extra on the launching intent opens in Announcement, the same path that push
        // data takes in onMessageReceived.
        String notification = getIntent().getStringExtra("Url");
        if (notification != null) {
            openAnnouncement(notification);
        }

        // A "ReservationId" extra is used only when logged in, and the code relies on user already
        // being set. It syncs the reservation database, then opens HourlyChargeFeedbackActivity
        // with the reservation stored under that id. A failed sync shows nothing.
        String reservationId = getIntent().getStringExtra("ReservationId");
        Log.d(TAG, "reservation id: " + reservationId);
        if (reservationId != null) {
            if (authManager.isLoggedIn()) {
                user.getTicketManager().syncReservationDatabase(this, new AsyncResult<Result<ForegroundDatabase<Reservation>>>() {
                    @Override
                    public void onComplete(Result<ForegroundDatabase<Reservation>> result) {
                        if (result.isSuccess()) {
                            try {
                                Intent intent = new Intent(MainActivity.this, HourlyChargeFeedbackActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // queryWithPrimaryKey looks up the reservation by the extra's id.
                                // Any exception from the lookup or the launch is printed, and
                                // nothing opens.
                                intent.putExtra("Reservation", result.getResult().queryWithPrimaryKey(reservationId));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Counts valid reservations for the drawer badge and the toolbar banner. It loads the User on
     * demand, keeps the reservations whose isValid is true, sets the b2c_ticket badge, and pushes
     * a banner that opens My Reservations. The last banner is dismissed when none are valid or
     * nobody is signed in. With 3 stored and 2 valid, the badge reads 2 and the banner title is "2
     * Reservation Active".
     */
    public void countReservation() {
        if (authManager.isLoggedIn()) {
            if (user == null) {
                user = userManager.getUser(authManager.getAuthSession());
            }
            ForegroundDatabase<Reservation> reservationDatabase = user.getTicketManager().getReservationDatabase(this);
            // An empty database skips both the badge and the banner, so each keeps whatever it
            // showed before.
            if (reservationDatabase.size() > 0) {
                ForegroundDatabase<Reservation> activeRes = new ForegroundDatabase<Reservation>(new ArrayList<Reservation>());
                for (Reservation reservation : reservationDatabase) {
                    if (reservation.isValid()) {
                        activeRes.add(reservation);
                    }
                }
                setNavItemCount(R.id.b2c_ticket, activeRes.size());
                if (activeRes.size() > 0) {
                    // The static title is replaced before the push, so the next dismiss call
                    // targets this banner.
                    activeReservationTitle = activeRes.size() + " Reservation Active";
                    ParkeasyNotificationContent.Builder notification = new ParkeasyNotificationContent.Builder(activeReservationTitle);
                    notification.onClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFragmentHandler().showFragment("My Reservations");
                        }
                    });
                    ParkeasyNotification.getManager().push(notification.build());
                } else {
                    ParkeasyNotification.getManager().dismiss(activeReservationTitle);
                }
            }
        } else {
            ParkeasyNotification.getManager().dismiss(activeReservationTitle);
        }
    }

    /**
     * Writes count into the counterView inside the menu item's action view, and hides that view at
     * zero so no "0" badge appears; the text is still set while hidden. The menu item must have an
     * action view with a counterView child.
     */
    private void setNavItemCount(int navItemId, int count) {
        View view = getNavigationView().getMenu().findItem(navItemId).getActionView();
        if (count == 0) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        TextView counterTextView = (TextView) getNavigationView().getMenu().findItem(navItemId).getActionView().findViewById(R.id.counterView);
        counterTextView.setText(count + "");
    }

    /**
     * Handles Back per attached fragment. A NavigationDrawerFragment gets its own onBackPressed.
     * Any other entry closes an open drawer, or, when the drawer is closed, shows an "Exit / Are
     * you sure?" popup whose Yes finishes the activity. With no attached fragments, Back does
     * nothing.
     */
    private void tellFragments() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment f : fragmentList) {
            if (f != null && f instanceof NavigationDrawerFragment) {
                ((NavigationDrawerFragment) f).onBackPressed();
            } else {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.popup_two_button, null);
                    final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    pw.setTouchable(true);
                    pw.setFocusable(true);
                    pw.setOutsideTouchable(false);
                    pw.setContentView(layout);
                    // The popup is shown through runOnUiThread. The title, message and buttons are
                    // filled in afterwards on the same layout views, so the shown popup still
                    // picks them up.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
                        }
                    });
                    ((TextView) layout.findViewById(R.id.title)).setText("Exit");
                    ((TextView) layout.findViewById(R.id.message)).setText("Are you sure?");
                    final Button btnYes = (Button) layout.findViewById(R.id.button1);
                    btnYes.setText("Yes");
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pw.dismiss();
                            finish();
                            // onTerminate is called here as a plain method, right after finish().
                            getApplication().onTerminate();
                        }
                    });
                    final Button btnNo = (Button) layout.findViewById(R.id.button2);
                    btnNo.setText("No");
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pw.dismiss();
                        }
                    });
                }
            }
        }
    }

    /**
     * Delegates entirely to tellFragments and never calls super, so the default back handling does
     * not run.
     */
    @Override
    public void onBackPressed() {
        tellFragments();
    }


    /**
     * Static helper so code without an instance can check login. It looks up the AuthManagerImpl
     * instance for the given context on each call.
     */
    public static boolean signedIn(Context context) {
        AuthManager authManager = AuthManagerImpl.getInstance(context);
        return authManager.isLoggedIn();
    }

    /**
     * When logged in, fetches the balance asynchronously from the user's credit balance manager,
     * normalizes it, reports it to Mixpanel, writes it into the drawer header and stores it back
     * through writeCreditBalance. On failure it sets Credits to null and shows a "Fail To Sync
     * Credit(s)" popup. When signed out, it shows "-" and a blank name.
     */
    public void updateCreditBalance() {
        if (authManager.isLoggedIn()) {
            final AuthSession authSession = AuthSessionImpl.getCurrentAuthSession(this);
            // Step 1: Sync credit balance
            user.getCreditBalanceManager().getCreditBalance(new AsyncResult<Result<CreditBalance>>() {
                @Override
                public void onComplete(final Result<CreditBalance> result) {
                    if (result.isSuccess()) {
                        // Step 2: take the synced credit balance from the result
                        Credits = result.getResult().toString();
                        // Decimal commas become dots so that Mixpanel and
                        // Regex.convertNumberStringToDouble below get a dot decimal; for example
                        // "12,50" becomes "12.50".
                        if (Credits.contains(",")) {
                            Credits = Credits.replace(",", ".");
                        }
                        // The normalized string goes to Mixpanel both as a super property for
                        // later events and as a people property.
                        MixPanel.superProperties(MainActivity.this, "CreditsAvailable", Credits);
                        MixPanel.setPeopleProp(MainActivity.this, "CreditsAvailable", Credits);
                        // Step 3: update views
                        ((TextView) getDrawerHeaderView().findViewById(R.id.nav_drawer_name)).setText(authSession.getProfile().getName());
                        ((TextView) getDrawerHeaderView().findViewById(R.id.nav_drawer_credit_balance)).setText(Credits);
                        // Step 4: store the Credits
                        user.getCreditBalanceManager().writeCreditBalance(new CreditBalance(Regex.convertNumberStringToDouble(Credits)));
                    } else {
                        // Null marks an unknown balance. TextView shows null as empty text, so
                        // onResume's header fill stays blank until a later sync succeeds.
                        Credits = null;
                        // Dismisses any progress dialog, then reports the server's error in a
                        // one-button popup, both on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ParkeasyProgressDialog.dismiss();
                                oneButtonPopup("Fail To Sync Credit(s)", result.getError(), "Ok, got it");
                            }
                        });
                    }
                }
            });
        } else {
            Credits = "-";
            ((TextView) getDrawerHeaderView().findViewById(R.id.nav_drawer_name)).setText("");
            ((TextView) getDrawerHeaderView().findViewById(R.id.nav_drawer_credit_balance)).setText(Credits);
        }
    }

    /**
     * One PopupWindow is shared by every no-internet alert, and its content view is replaced on
     * each call. popupisVisible stops it being shown twice. The first show is posted to the
     * activity's window, and view_created records that it has been shown once, after which later
     * shows run directly.
     */
    public void oneButtonInternetPopup(String header, final String message, String button) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_one_button, null);
        if (popup_no_internet == null) {
            popup_no_internet = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        popup_no_internet.setTouchable(true);
        popup_no_internet.setFocusable(true);
        popup_no_internet.setOutsideTouchable(false);
        // Each call inflates a fresh layout and swaps it into the shared window, so the text and
        // button set below land in the view being shown.
        popup_no_internet.setContentView(layout);
        // showAtLocation needs the window to have a token, so the first show waits on the decor
        // view's queue. The flag check runs again inside the runnable, so two posts queued before
        // the first show still display the popup only once.
        if (!view_created) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!popupisVisible) {
                        popup_no_internet.showAtLocation(layout, Gravity.CENTER, 0, 0);
                        view_created = true;
                        popupisVisible = true;
                    }
                }
            });
        } else {
            if (!popupisVisible) {
                popup_no_internet.showAtLocation(layout, Gravity.CENTER, 0, 0);
                popupisVisible = true;
            }
        }
        ((TextView) layout.findViewById(R.id.title)).setText(header);
        ((TextView) layout.findViewById(R.id.message)).setText(message);
        final Button btnOK = (Button) layout.findViewById(R.id.button1);
        btnOK.setText(button);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing and clearing popupisVisible lets the next connectivity loss show the
                // popup again.
                popup_no_internet.dismiss();
                popupisVisible = false;
            }
        });
    }

    /**
     * Inner, non-static receiver, so it can reach the activity's popup and fields. Each
     * connectivity broadcast that finds no network dismisses any progress dialog, sets manual_dc
     * and posts the no-internet popup. Broadcasts with a network available do nothing here; the
     * popup is cleared by its button or by onResume.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!Connectivity.isNetworkAvailable(context)) {
                ParkeasyProgressDialog.dismiss();
                manual_dc = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        oneButtonInternetPopup("No Internet", getString(R.string.errormsg_no_internet_detected), "Ok, got it");
                    }
                });
            }
        }
    }

    /**
     * Undoes what onCreate and sign-in registered: static fields, the auth listener, the Mixpanel
     * FCM delegate, the FCM token receiver and the connectivity receiver. It flushes Mixpanel
     * events before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        clearStaticFields();
        authManager.removeAuthChangeListener(signInListener);
        ParkeasyFCM.removeMixpanelFcmDelegate(this);
        FCMInstanceIDService.unregisterFcmReceiver();
        unregisterReceiver(networkChangeReceiver);
        MixPanel.flush();
        Log.d("big d", "destroying");
        super.onDestroy();
        Log.d("big d", "destroyed");
    }

    /**
     * Builds a new full-screen, focusable one-button popup on each call, shown through a post to
     * the decor view so it waits for the window. Its single button only dismisses it. Unlike
     * oneButtonInternetPopup, nothing is shared, so repeated calls stack separate popups.
     */
    public void oneButtonPopup(String header, String message, String button) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_one_button, null);
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setTouchable(true);
        pw.setFocusable(true);
        pw.setOutsideTouchable(false);
        pw.setContentView(layout);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
            }
        });
        ((TextView) layout.findViewById(R.id.title)).setText(header);
        ((TextView) layout.findViewById(R.id.message)).setText(message);
        final Button btnYes = (Button) layout.findViewById(R.id.button1);
        btnYes.setText(button);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
    }

    /**
     * Releases the shared progress dialog, resets the fragment container and drops the static
     * Credits text so a new instance does not start with the old balance.
     */
    private void clearStaticFields() {
        ParkeasyProgressDialog.releaseInstance();
        getFragmentHandler().resetFragmentContainer();
        Credits = null;
    }


    /**
     * Any status other than SUCCESS brings up the update popup.
     */
    private void checkGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int statusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (statusCode != ConnectionResult.SUCCESS) {
            twoButtonGPServicesPopup();
        }
    }

    private void twoButtonGPServicesPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_two_button, null);
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setTouchable(true);
        pw.setFocusable(true);
        pw.setOutsideTouchable(false);
        pw.setContentView(layout);
        layout.post(new Runnable() {
            @Override
            public void run() {
                pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
            }
        });
        ((TextView) layout.findViewById(R.id.title)).setText("Google Play Services version outdated");
        ((TextView) layout.findViewById(R.id.message)).setText("Update is necessary for core functionality. Press \"YES\" to update, \"NO\" to cancel.");
        final Button btnYes = (Button) layout.findViewById(R.id.button1);
        btnYes.setText("YES");
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                }
                pw.dismiss();
            }
        });
        final Button btnNo = (Button) layout.findViewById(R.id.button2);
        btnNo.setText("NO");
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
    }

    /**
     * Goes by permission name, not requestCode, and reads grantResults at the same index as
     * permissions. A granted coarse location starts LocationTrackingService, the same work
     * onCreate enqueues when the permission is already held. Denials and other permissions are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            switch (permission) {
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    int coarseLocationRequest = grantResults[i];
                    if (coarseLocationRequest == PackageManager.PERMISSION_GRANTED) {
                        LocationTrackingService.enqueueWork(this, new Intent(LocationTrackingService.INTENT_NAME));
                    }
                    break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true only when coarse location is already granted or the device runs below Android
     * 6.0, which has no runtime permissions. Otherwise it requests the permission with code
     * REQUEST and returns false, leaving tracking to start in onRequestPermissionsResult.
     */
    private boolean checkLocationandSinchPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            List<String> permissions = new ArrayList<String>();
            if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!permissions.isEmpty())
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST);
            else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Picker listing every Url.Environment under a label taken from its address: production,
     * staging, sandbox2 or sandbox, with an "https " prefix when the address contains https.
     * Tapping a row passes the value at that position to Url.setEnvironment and shows a toast with
     * the label. For example, an address containing both "https" and "staging" is listed as "https
     * staging".
     */
    public void changeEnvironmentPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_p2p_listview, null);
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setTouchable(true);
        pw.setFocusable(true);
        pw.setOutsideTouchable(false);
        pw.setContentView(layout);
        pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
        LinearLayout popupLayout = (LinearLayout) layout.findViewById(R.id.popup_layout);
        ((TextView) layout.findViewById(R.id.title)).setText("Choose server environment");
        final Button mCancelBtn = (Button) layout.findViewById(R.id.p2p_listview_popup_cancel_button);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });

        Url.Environment[] routes = Url.Environment.values();
        int len = routes.length;
        ListView listView = (ListView) layout.findViewById(R.id.p2p_popup_listview);
        String[] headers = new String[]{"Environment"};
        String[] rows = new String[len];
        Log.d("Main Activity", "environment picker, values size: " + len);
        for (int i = 0; i < routes.length; i++) {
            String path = routes[i].getEnvironment();
            if (path.contains("production")) {
                rows[i] = "production";
            } else if (path.contains("staging")) {
                rows[i] = "staging";
            } else if (path.contains("sandbox2")) {
                rows[i] = "sandbox2";
            } else if (path.contains("sandbox")) {
                rows[i] = "sandbox";
            }
            if (path.contains("https")) {
                rows[i] = "https " + rows[i];
            }
        }
        listView.setAdapter(new CustomListViewAdapter(this, headers, new String[][]{rows}));
        listView.addFooterView(new View(this), null, true);
        final String[] finalRows = rows;
        final Url.Environment[] finalRoutes = routes;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions index both finalRoutes and finalRows, which share the order of
                // Url.Environment.values().
                Url.setEnvironment(finalRoutes[position]);
                Toast.makeText(MainActivity.this, "Environment set to " + finalRows[position], Toast.LENGTH_SHORT).show();
                pw.dismiss();
            }
        });
    }

    /**
     * Starts activityClass with each Param put as an extra under its key. With no params, it is a
     * plain start.
     */
    private void startActivityClass(Class activityClass, Param... params) {
        Intent mIntent = new Intent(this, activityClass);
        for (Param param : params) {
            mIntent.putExtra(param.getKey(), param.getValue());
        }
        startActivity(mIntent);
    }

    /**
     * Builds a two-button location-service prompt whose show is posted on its own layout with a
     * 100 ms delay.
     */
    public void twoButtonSwitchOnGPSPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_two_button, null);
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setTouchable(true);
        pw.setFocusable(true);
        pw.setOutsideTouchable(false);
        pw.setContentView(layout);
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
            }
        }, 100);
        ((TextView) layout.findViewById(R.id.title)).setText("Switch on location Service");
        ((TextView) layout.findViewById(R.id.message)).setText("GPS is required for indoor positining.");
        final Button btnCancel = (Button) layout.findViewById(R.id.button1);
        btnCancel.setText("Cancel");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
        final Button btnOK = (Button) layout.findViewById(R.id.button2);
        btnOK.setText("Turn it on");
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
    }

    /**
     * Runs the base handling first, then opens SignIn only when nobody is signed in.
     */
    @Override
    public void onToolbarSignInClicked(View icon) {

        super.onToolbarSignInClicked(icon);
        if (!signedIn(this)) {
            startActivity(new Intent(this, SignIn.class));
        }
    }

    /**
     * After the base handling, opens the Add Credit fragment only for a signed-in user.
     */
    @Override
    public void onToolbarCreditClicked(View icon) {
        super.onToolbarCreditClicked(icon);
        if (signedIn(this)) {
            getFragmentHandler().showFragment("Add Credit");
        }
    }

    @Override
    public void onTokenRefreshed(String token) {

    }

    /**
     * Looks for a "Custom" data entry holding JSON. When its boolean "Action" is true, the "Url"
     * string is opened in Announcement. A missing "Custom" returns quietly. Malformed JSON, or a
     * missing or wrongly typed "Action" or "Url", throws JSONException, which is printed and
     * ignored. For example {"Action":true,"Url":"x"} opens x, and {"Action":false} does nothing.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            String custom = remoteMessage.getData().get("Custom");
            if (custom == null) {
                return;
            }
            JSONObject data = new JSONObject(custom);
            if (data.getBoolean("Action")) {
                openAnnouncement(data.getString("Url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches Announcement with the url under the "Url" extra. setFlags leaves
     * FLAG_ACTIVITY_NEW_TASK as the intent's only flag.
     */
    private void openAnnouncement(String url) {
        Intent intent = new Intent(this, Announcement.class);
        intent.putExtra("Url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
