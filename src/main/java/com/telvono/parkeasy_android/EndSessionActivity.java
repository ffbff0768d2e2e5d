/*
 * Shows the running state of an active parking reservation passed in by intent, and lets the user
 * end it, raise a barrier and control EV charging. onCreate reads the reservation, fills the bay,
 * area and zone views, and starts a once-per-second elapsed-time display. It also registers this
 * activity with Firebase for barrier, charges and EV-charging updates. Ending a session goes
 * through endSession, which picks a path from the reservation's physical-barrier flag and
 * activation method: a direct server call, the Bluetooth sequence in blockBluetoothBarrier, or an
 * ending-session popup. A successful end syncs the credit balance and replaces this screen with
 * the summary activity, and onDestroy removes the Firebase listeners and cancels the timer.
 */
package com.telvono.parkeasy_android;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.config.TimerConfig;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.ExtendedSlidingAnimationActivity;
import com.telvono.parkeasy_android.custom_view.LargePriceListAdapter;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.custom_view.frame_player.Frame;
import com.telvono.parkeasy_android.custom_view.frame_player.FramePlayer;
import com.telvono.parkeasy_android.entities.Charges;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.enums.LocationServiceTypes;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.firebase_database.ParkeasyUserFirebaseConsole;
import com.telvono.parkeasy_android.firebase_database.async_result.BarrierStateListener;
import com.telvono.parkeasy_android.firebase_database.async_result.ChargesObserver;
import com.telvono.parkeasy_android.firebase_database.async_result.EVChargingStateListener;
import com.telvono.parkeasy_android.generic_class_interface.OrderedMap;
import com.telvono.parkeasy_android.helpers.CountdownTimer;
import com.telvono.parkeasy_android.helpers.ImageDownloadHttpHandler;
import com.telvono.parkeasy_android.helpers.LanvatecManager;
import com.telvono.parkeasy_android.helpers.WorldTime;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.utils.Converter;

/**
 * Implements the four listener interfaces so the activity itself can be handed to the Firebase
 * console calls as the listener for plain value events, barrier updates, charges updates and
 * EV-charging updates.
 */
public class EndSessionActivity extends ExtendedSlidingAnimationActivity implements
        ValueEventListener, BarrierStateListener, ChargesObserver, EVChargingStateListener {

    /**
     * Active reservation read from the intent extras under the key Reservation. The handlers below
     * read its location, barrier flag, activation method and booking id, and onCreate finishes the
     * activity early when it is null.
     */
    Reservation reservation;

    /**
     * Shared console obtained from getInstance; onDestroy uses it to remove the barrier and
     * EV-charging listeners registered in onCreate.
     */
    ParkeasyUserFirebaseConsole firebaseConsole;
    /**
     * Drives the elapsed-time label once per second for up to one day; cancelled in onDestroy.
     */
    CountdownTimer timeElapseCounter;
    Button endSessionButton;
    Button evChargingButton;
    RelativeLayout endSessionLayout;

    TextView toolbarTitle;
    RelativeLayout baySignageLayout;
    RelativeLayout defaultBaySignageLayout;
    ImageView baySignageImage;
    TextView bayNumberTextView;
    TextView areaTextView;
    TextView zoneTextView;
    TextView timeElapsedTextView;
    TextView totalHourlyChargeColumn1;
    TextView totalHourlyChargeColumn2;
    BarrierStateListener barrierStateListener;
    boolean mixpanelTrackingOnceOpenPageFlag = true;
    ListView priceBreakdownListView;
    AuthManager authManager;
    /**
     * Mirrors the last EV-charging state pushed through onEVChargingStateChange. The EV button
     * reads it to choose between a direct stop request and the plug-in confirmation that precedes
     * a start.
     */
    Boolean isChargingStarted = false;
    User user;
    private static final String TAG = "EndSessionActivity";

    /**
     * Static, so the value is shared by every instance of this activity and outlives any one of
     * them. It is set while the r11 ending-session popup is open and cleared when the user cancels
     * that popup.
     */
    private static boolean isEndingSessionPopUpShown = false;

    /**
     * Largest hour count seen so far by the elapsed-time callback, which rounds up to the next
     * hour and caps at 24. It only grows.
     */
    int previousCalculationIncludedHour = 0;
    /**
     * True while an ending-session popup is waiting for the user; each path that shows one resets
     * it from the popup's cancel action.
     */
    boolean endingSession = false;
    /**
     * Fifteen-second watchdog for the Bluetooth connection attempt in blockBluetoothBarrier. It is
     * cancelled on a successful connection or when the user answers a connection-failure popup.
     */
    CountdownTimer activatingProgressDismissDialogTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hourly_charge_time_elapsed);

        Toolbar toolbar = findViewById(R.id.toolbar_b2c);
        toolbar.setNavigationIcon(R.drawable.back_button_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        barrierStateListener = this;
        // Getting custom tool bar
        toolbarTitle = findViewById(R.id.custom_toolbar_title);

        baySignageLayout = findViewById(R.id.bay_signage_layout);
        defaultBaySignageLayout = findViewById(R.id.default_bay_signage);
        baySignageImage = findViewById(R.id.bay_signage_image_view);
        bayNumberTextView = findViewById(R.id.bay_signage_bay_id_text);
        areaTextView = findViewById(R.id.time_elapsed_area_name_textview);
        zoneTextView = findViewById(R.id.time_elapsed_zone_name_textview);
        timeElapsedTextView = findViewById(R.id.rsvp_time);

        totalHourlyChargeColumn1 = findViewById(R.id.price_list_row3_column1);
        totalHourlyChargeColumn2 = findViewById(R.id.price_list_row3_column2);

        priceBreakdownListView = findViewById(R.id.price_table);
        endSessionButton = findViewById(R.id.end_session_button);
        evChargingButton = findViewById(R.id.ev_charging_button);
        // Initial label and green background match the not-charging state; onEVChargingStateChange
        // switches them once Firebase reports a value.
        evChargingButton.setText("Start Charging");
        evChargingButton.setBackground(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.green_box));

        // Get reservation from intent
        reservation = getIntent().getExtras().getParcelable("Reservation");

        toolbarTitle.setText("Hourly Charging");

        // A missing extra ends the screen at once, and the return keeps the rest of onCreate,
        // which dereferences the reservation, from running.
        if (reservation == null) {
            Toast.makeText(EndSessionActivity.this, "Invalid reservation",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            //Do related reservation
            new ImageDownloadHttpHandler(reservation.getLocation().getBaySignageUrl()).download(result -> {
                // The downloaded signage replaces the placeholder only on success; on failure the
                // default signage layout stays visible.
                if (result.isSuccess()) {
                    // setBackground needs API 16 (JELLY_BEAN).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        baySignageImage.setBackground(new BitmapDrawable(getResources(), result.getResult()));
                    }

                    defaultBaySignageLayout.setVisibility(View.INVISIBLE);
                }
            });

            bayNumberTextView.setText(reservation.getLocation().getBayId());
            areaTextView.setText(reservation.getLocation().getAreaName());
            zoneTextView.setText(reservation.getLocation().getZoneName());

            // The one-day countdown serves only as a one-second ticker. Its callback recomputes
            // elapsed time from the clock on every tick rather than counting ticks, so a missed
            // tick does not make the display drift.
            timeElapseCounter = new CountdownTimer();

            final int ONE_DAY_TIMER_MILLISECOND = 86400000;
            timeElapseCounter.registerCallback(ONE_DAY_TIMER_MILLISECOND, 1000, new CountdownTimer.CountdownCallback() {
                @Override
                public void onInterval(int millisecondUntilFinished) {
                    // Elapsed time is WorldTime's current time minus the activation timestamp. A
                    // clock set behind the activation time gives a negative value, which shows the
                    // adjust-clock message instead.
                    Long timeElapsed = WorldTime.currentTimeMillis() - reservation.getActivationTimestamp();
                    if (timeElapsed < 0) {
                        timeElapsedTextView.setText("Adjust your clock/timezone to view time");
                    } else {
                        Converter.Time duration = Converter.convert(timeElapsed);

                        // Builds the label from minutes and seconds, then prefixes larger units.
                        // For a duration reporting 1 hour, 2 minutes and 5 seconds that exceeds
                        // TimerConfig.HOUR, the text is 1h 2m 5s. Days are prefixed only past
                        // 86,400,000 ms (24 hours).
                        String timeView = duration.getMinute() + "m " + duration.getSecond() + "s";
                        if (timeElapsed > TimerConfig.HOUR) {
                            timeView = duration.getHour() + "h " + timeView;
                        }

                        if (timeElapsed > 86400000) {
                            timeView = duration.getDay() + "d " + timeView;
                        }

                        final String finalTimeView = timeView;
                        // Views may only be touched on the main thread, so the text update is
                        // posted with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                timeElapsedTextView.setText(finalTimeView);
                            }
                        });

                        // Counts a started hour as a full one: 0h 40m gives 1 and 1h 2m gives 2.
                        // Past a day the value is fixed at 24.
                        int currentCalculationIncludedHour = duration.getHour() + 1; // forward to next hour;
                        if (timeElapsed > 86400000) {
                            currentCalculationIncludedHour = 24;
                        }

                        // Keeps the maximum, so a later reading that computes a smaller hour count
                        // never lowers the stored value.
                        if (currentCalculationIncludedHour > previousCalculationIncludedHour) {
                            previousCalculationIncludedHour = currentCalculationIncludedHour;
                        }
                    }
                }

                @Override
                public void onTerminated() {

                }
            });

        }

        // Custom control
        authManager = AuthManagerImpl.getInstance(this);
        // The user is only fetched when a session exists; it supplies the ticket and
        // credit-balance managers used by the charging and ending calls.
        firebaseConsole = ParkeasyUserFirebaseConsole.getInstance(this);

        if (!authManager.isLoggedIn()) {
            Toast.makeText(EndSessionActivity.this, "Unknown error", Toast.LENGTH_SHORT).show();
            MixPanel.addParameter("Desc","Parking ticket detail page open without login");
            MixPanel.track(EndSessionActivity.this, MixPanel.BasicEventName.WTF);
            finish();
        } else {
            user = UserManager.getInstance(this).getUser(authManager.getAuthSession());
        }


        // Registers this activity three times with Firebase. Barrier-state updates go to
        // onBarrierStateChange, which ends the session when the barrier reports up; charges go to
        // onPriceChange; EV-charging state goes to onEVChargingStateChange. The barrier and EV
        // listeners are removed in onDestroy.
        firebaseConsole.getB2cApi().monitorBarrierState(reservation, this);
        firebaseConsole.getB2cApi().retrieveSingleValueChargesInfo(reservation.getZoneId(), this);
        firebaseConsole.getB2cApi().monitorEVChargingState(reservation, this);

        // Tapping the bay signage opens the indoor location popup with level, zone, pillar and
        // bay.
        baySignageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indoorInfoPopup(reservation);
            }
        });

        // Reservation properties are attached before each tracked event, here the page-open event.
        MixPanel.addReservationAsProp(reservation);
        MixPanel.track(this, MixPanel.BasicEventName.START_TIME_ELAPSED_PAGE);

        endSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MixPanel.addReservationAsProp(reservation);
                MixPanel.track(EndSessionActivity.this, MixPanel.BasicEventName.END_SESSION);
                // Only the exact string Yes asks the user to move the car first. Any other value
                // calls endSession directly, and there anything other than No is still handled as
                // a barrier bay.
                if (reservation.getPhysicalBarrier().equals("Yes")) {
                    Popup.twoButtonPopupWithDrawableGraphic(EndSessionActivity.this, "Before you leave ... ",
                            "Step 1: Remove your car.\nStep 2: Tap blue button below to raise the barrier.", R.drawable.car_leave_bay,
                            "Raise barrier",
                            "Cancel",
                            new Popup.ButtonClickListener2() {
                                /**
                                 * When button 1 pressed
                                 */
                                @Override
                                public void onButton1Clicked() {
                                    // Requests a one-off read of the barrier state with this
                                    // activity as the listener, so the session is ended from that
                                    // callback rather than here.
                                    firebaseConsole.getB2cApi().retrieveSingleValueBarrierState(reservation, EndSessionActivity.this);
                                }

                                /**
                                 * When button 2 pressed
                                 */
                                @Override
                                public void onButton2Clicked() {
                                    // Cancel only clears any progress dialog; the session stays
                                    // active.
                                    ParkeasyProgressDialog.dismiss();
                                }
                            });
                } else {
                    endSession(reservation);
                }
            }
        });

        evChargingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bays of the PARKEASY_MYEVC service type hand charging over to a separate
                // installed app instead of using the in-app start/stop toggle.
                if(reservation.getLocationServiceType().equalsIgnoreCase(LocationServiceTypes.PARKEASY_MYEVC.getType()) ) {
                    Intent launchIntent = null;

                    // getLaunchIntentForPackage returns null when the package is not installed,
                    // which selects the store-page branch below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                        launchIntent = getPackageManager().getLaunchIntentForPackage("com.tekpea.parkevapp");
                    }

                    if (launchIntent != null) {
                       //here send the intent of the host app. to the our sub app.
                        launchIntent.setAction("parkeasy");
                        launchIntent.addCategory(Intent.ACTION_VIEW);// set the category to view
                        // Sends the charger id and booking id as comma-separated data; for
                        // example, charger C1 and booking 42 give the data string C1,42.
                        launchIntent.setData(Uri.parse( reservation.getEvChargerId() + ","+ reservation.getBookingId()));// set the data to be passed to it
                        startActivity(launchIntent);
                    }else{
                        final String appPackageName = "com.tekpea.parkevapp";
                        // When the other app is not installed, its store listing is opened
                        // instead.
                        startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                } else {
                    // Stopping needs no confirmation, while starting first asks the user to
                    // confirm the charging gun is plugged in.
                    if (isChargingStarted) {
                        requestToChangeChargingState("false");
                    } else {
                        Popup.twoButtonPopupWithDrawableGraphic(EndSessionActivity.this, "Plug In?",
                                "Please make sure you have plugged in the charging gun.", R.drawable.ev_gun_plug_in,
                                "I've plugged in",
                                "Cancel",
                                new Popup.ButtonClickListener2() {
                                    /**
                                     * When button 1 pressed
                                     */
                                    @Override
                                    public void onButton1Clicked() {
                                        requestToChangeChargingState("true");
                                    }

                                    /**
                                     * When button 2 pressed
                                     */
                                    @Override
                                    public void onButton2Clicked() {

                                    }
                                });
                    }
                }
            }
        });

        // Shows the EV button only when the reservation's service type equals, ignoring case, the
        // type string of some LocationServiceTypes value. An exception here, such as one from a
        // null service type, is swallowed and leaves the button as the layout defines it.
        try{
            Boolean hasEvServiceBay = false;
            LocationServiceTypes[] locationServiceTypes = LocationServiceTypes.values();
            for (LocationServiceTypes type: locationServiceTypes) {
                if(reservation.getLocationServiceType().equalsIgnoreCase(type.getType())){
                    hasEvServiceBay = true;
                }
            }

            if (hasEvServiceBay) {
                evChargingButton.setVisibility(View.VISIBLE);
            } else {
                evChargingButton.setVisibility(View.INVISIBLE);
            }

            hasEvServiceBay = false;
        } catch (Exception ex){

        }

        setupPriceInfoTable();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The state argument is the string true or false, passed as-is to the ticket manager; only
     * false selects the stopping message. The button is not changed here, because it follows the
     * Firebase update in onEVChargingStateChange.
     */
    private void requestToChangeChargingState(String state){
        ParkeasyProgressDialog.show(EndSessionActivity.this, state.equalsIgnoreCase("false") ? "Stopping charger ..." : "Starting charger ...");
        user.getTicketManager().changeChargingState(this, reservation.getBookingId(), state, result -> {
            if (result.isSuccess()) {
                ParkeasyProgressDialog.dismiss();
                Popup.oneButtonPopup(this, "Success", "Your request has been submitted succesfully.", "Okay, got it.");
            } else {
                ParkeasyProgressDialog.dismiss();
                Popup.oneButtonPopup(this, "Fail to end session", result.getError(), "Okay, got it.");
            }
        });
    }

    /**
     * Charges updates are received but not acted on; the price table is built from the
     * reservation's own fields instead.
     */
    @Override
    public void onPriceChange(String reservedParkingName, Charges charges) {

    }

    @Override
    protected void onDestroy() {
        // Detaches the Firebase listeners and stops the ticker so their callbacks stop reaching
        // this finished activity, and clears the credit manager's transaction cost. The null
        // checks cover an onCreate that returned early before these were assigned.
        if (firebaseConsole != null) {
            firebaseConsole.removeBarrierStateForValueListener();
            firebaseConsole.removeEVChargingStateForValueListener();
        }
        if (timeElapseCounter != null) {
            timeElapseCounter.cancel();
        }
        if (user != null) {
            user.getCreditBalanceManager().removeTransactionCost();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a full-screen popup from the reservation's location detail. It closes only through
     * the dismiss text or the back key, since outside touches are ignored.
     */
    private void indoorInfoPopup(final Reservation reservation) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_indoor_info, null);

        TextView floorTextView = layout.findViewById(R.id.floor);
        TextView zoneTextView = layout.findViewById(R.id.zone);
        TextView pillarTextView = layout.findViewById(R.id.pillar);
        TextView bayTextView = layout.findViewById(R.id.bay);
        TextView dismissTextView = layout.findViewById(R.id.dismiss);

        floorTextView.setText(reservation.getLocation().getLocationDetail().getLevel());
        zoneTextView.setText(reservation.getLocation().getLocationDetail().getZone());
        pillarTextView.setText(reservation.getLocation().getLocationDetail().getPillar());
        bayTextView.setText(reservation.getLocation().getBayId());

        final PopupWindow popupInfo = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Keeps the popup open when touching outside.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            popupInfo.setTouchable(true);
            popupInfo.setOutsideTouchable(false);
        }
        // Being focusable lets the popup receive key events such as back.
        popupInfo.setFocusable(true);
        popupInfo.setContentView(layout);

        dismissTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupInfo.dismiss();
            }
        });

        layout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_shrink));

        // Displaying the popup at the specified location, + offsets, once the activity's window
        // runs the post (the popup's own view is not attached yet, so a post to it never runs).
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {

                popupInfo.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);
            }
        });
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot != null) {
            Log.d(TAG, "onDataChange: dataSnapshot - " + dataSnapshot);
            Log.d(TAG, "onDataChange: barrier state - " + dataSnapshot.getValue().toString());
            endSession(reservation);
        } else {
            Log.d(TAG, "onDataChange: dataSnapshot - null");
        }
    }

    @Override
    public void onBarrierStateChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot != null) {
            Log.d(TAG, "onBarrierStateChange: dataSnapshot - " + dataSnapshot);
            String barrierState = String.valueOf(dataSnapshot.getValue());
            Log.d(TAG, "onBarrierStateChange: barrier state - " + barrierState);
            if (barrierState.equals("up")) {
                endSession(reservation);
            }
        } else {
            Log.d(TAG, "onDataChange: dataSnapshot - null");
        }
    }

    /**
     * Picks the end path from the barrier flag and activation method. No calls the server
     * directly; BLUETOOTH runs blockBluetoothBarrier; ZIGBEE or WIRELESS call the server and use
     * the animated popup on r11; any other method shows the ending-session popup without a server
     * call.
     */
    private void endSession(final Reservation reservation) {
        if (reservation.getPhysicalBarrier().equals("No")) {
            ParkeasyProgressDialog.show(EndSessionActivity.this, "Ending Session ...");
            // The progress dialog is dismissed first in the callback so that every outcome closes
            // it.
            user.getTicketManager().endSession(this, reservation, result -> {
                ParkeasyProgressDialog.dismiss();
                Log.d(TAG, "endSession onComplete: isSuccess --- " + result.isSuccess());
                if (result.isSuccess()) {
                    Log.d(TAG, "endSession onComplete: getCharges --- " + result.getResult().getPriceInfo());
                    Log.d(TAG, "endSession onComplete: getStatus --- " + result.getResult().getStatus());
                    Log.d(TAG, "endSession onComplete: getBookingId --- " + result.getResult().getBookingId());
                    Log.d(TAG, "endSession onComplete: getActivationTimestamp --- " + result.getResult().getActivationTimestamp());
                    Log.d(TAG, "endSession onComplete: getEndSessionTimestamp --- " + result.getResult().getEndSessionTimestamp());
                    // On success the credit balance is re-synced before the summary page opens,
                    // and the reservation returned by the server, not the local one, is forwarded.
                    user.getCreditBalanceManager().syncCreditBalance();
                    Reservation rsvp = result.getResult();
                    openHourlyChargeSummaryPage(rsvp);
                } else {
                    // The r11 error code keeps the screen open. The barrier monitor is registered
                    // again so that a later up state ends the session through
                    // onBarrierStateChange, and the popup's Cancel only clears the two flags.
                    if (result.getErrorCode().equals("r11")) {
                        isEndingSessionPopUpShown = true;
                        // Inside the lambda, this is the activity itself, so it serves as the
                        // BarrierStateListener.
                        firebaseConsole.getB2cApi().monitorBarrierState(reservation, this);
                        endingSession = true;
                        Popup.oneButtonPopup(this, "Ending session ...", "You may leave your car park now.", "Cancel",
                            new Popup.ButtonClickListener1() {
                                @Override
                                public void onButtonClicked() {
                                    endingSession = false;
                                    isEndingSessionPopUpShown = false;
                                }
                            }
                        );
                    } else {
                        Popup.oneButtonPopup(this, "Error", result.getError(), "Okay, got it.");
                    }
                }
            });
        } else {
            // Activation methods are compared ignoring case.
            if ("BLUETOOTH".equalsIgnoreCase(reservation.getActivationMethod())) {
                blockBluetoothBarrier(reservation);
            } else if ("ZIGBEE".equalsIgnoreCase(reservation.getActivationMethod()) || "WIRELESS".equalsIgnoreCase(reservation.getActivationMethod())) {
                ParkeasyProgressDialog.show(EndSessionActivity.this, "Ending Session ...");
                user.getTicketManager().endSession(this, reservation, result -> {
                    ParkeasyProgressDialog.dismiss();
                    Log.d(TAG, "endSession onComplete: isSuccess --- " + result.isSuccess());
                    if (result.isSuccess()) {
                        Log.d(TAG, "endSession onComplete: getCharges --- " + result.getResult().getPriceInfo());
                        Log.d(TAG, "endSession onComplete: getStatus --- " + result.getResult().getStatus());
                        Log.d(TAG, "endSession onComplete: getBookingId --- " + result.getResult().getBookingId());
                        Log.d(TAG, "endSession onComplete: getActivationTimestamp --- " + result.getResult().getActivationTimestamp());
                        Log.d(TAG, "endSession onComplete: getEndSessionTimestamp --- " + result.getResult().getEndSessionTimestamp());
                        user.getCreditBalanceManager().syncCreditBalance();
                        Reservation rsvp = result.getResult();
                        openHourlyChargeSummaryPage(rsvp);
                    } else {
                        if (result.getErrorCode().equals("r11")) {
                            isEndingSessionPopUpShown = true;
                            firebaseConsole.getB2cApi().monitorBarrierState(reservation, this);
                            endingSession = true;
                            // Same r11 handling as the no-barrier branch, but with the animated
                            // ending-session popup instead of a one-button popup.
                            endingSessionPopup(() -> {
                                endingSession = false;
                                isEndingSessionPopUpShown = false;
                            });
                        } else {
                            Popup.oneButtonPopup(this, "Error", result.getError(), "Okay, got it.");
                        }
                    }
                });
            } else {
                // No server call is made for other activation methods; only the popup is shown,
                // with endingSession marking it open.
                endingSession = true;
                endingSessionPopup(new Popup.ButtonClickListener1() {
                    @Override
                    public void onButtonClicked() {
                        endingSession = false;
                    }
                });
            }
        }
    }

    /**
     * Posts the whole sequence 100 ms later on the main looper: show progress, connect, block,
     * disconnect, then end the session on the server. Every retry button calls this method again,
     * which repeats the connection and builds a fresh watchdog timer.
     */
    private void blockBluetoothBarrier(Reservation reservation) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LanvatecManager lanvatecManager = LanvatecManager.getInstance(EndSessionActivity.this);
                // Dismisses any dialog left from an earlier step or retry before showing the
                // raising-barrier one.
                ParkeasyProgressDialog.dismiss();
                ParkeasyProgressDialog.show(EndSessionActivity.this, "Raising Barrier ...");
                lanvatecManager.establishConnection(reservation, result -> {
                    if (result.isSuccess()) {
                        //Clear timer before to make absolutely sure the callback function will not overdue.
                        if (activatingProgressDismissDialogTimer != null) {
                            activatingProgressDismissDialogTimer.cancel();
                        }

                        // block runs only after a successful connection, and the connection is
                        // closed after block succeeds and before the server call.
                        lanvatecManager.block(reservation, blockResult -> {
                            if (blockResult.isSuccess()) {
                                ParkeasyProgressDialog.dismiss();
                                ParkeasyProgressDialog.show(EndSessionActivity.this, "Ending Session ...");
                                lanvatecManager.disconnect();
                                // EndSessionActivity.this is needed here because inside the
                                // anonymous Runnable a bare this would refer to the Runnable.
                                user.getTicketManager().endSession(EndSessionActivity.this, reservation, endResult -> {
                                    ParkeasyProgressDialog.dismiss();
                                    if (endResult.isSuccess()) {
                                        user.getCreditBalanceManager().syncCreditBalance();
                                        Reservation rsvp = endResult.getResult();
                                        openHourlyChargeSummaryPage(rsvp);
                                    } else {
                                        // Both failure branches show the same ending-session
                                        // popup, so an r11 reply and any other error look the same
                                        // to the user; neither touches isEndingSessionPopUpShown.
                                        if (endResult.getErrorCode().equals("r11")) {
                                            endingSession = true;
                                            endingSessionPopup(() -> {
                                                endingSession = false;
                                            });
                                        } else {
                                            endingSession = true;
                                            endingSessionPopup(() -> {
                                                endingSession = false;
                                            });
                                        }
                                    }
                                });
                            } else {
                                // A failed block offers a retry of the whole sequence,
                                // reconnection included.
                                Popup.twoButtonPopup(EndSessionActivity.this, "Failed to End Session!",
                                        "Please make sure you have removed your car.", "Try again", "Cancel",
                                        new Popup.ButtonClickListener2() {
                                            @Override
                                            public void onButton1Clicked() {
                                                blockBluetoothBarrier(reservation);
                                            }

                                            @Override
                                            public void onButton2Clicked() {
                                                ParkeasyProgressDialog.dismiss();
                                            }
                                        }
                                );
                            }
                        });
                    } else {
                        // Reports the failure with the zone id, the barrier MAC address and the
                        // booking id as parameters.
                        MixPanel.addParameter("MallId", reservation.getZoneId());
                        MixPanel.addParameter("BluetoothMAC", reservation.getMacAddress());
                        MixPanel.addParameter("BayId", reservation.getBookingId());
                        MixPanel.track(EndSessionActivity.this, MixPanel.BasicEventName.BLUETOOTH_CONNECTION_FAIL);

                        Popup.twoButtonPopup(EndSessionActivity.this, "Oops!",
                                "Bluetooth connection failed to establish.", "Try again", "Cancel", new Popup.ButtonClickListener2() {
                                    @Override
                                    public void onButton1Clicked() {
                                        // The watchdog is cancelled before a retry so that it does
                                        // not raise a second failure popup for the abandoned
                                        // attempt.
                                        if (activatingProgressDismissDialogTimer != null) {
                                            activatingProgressDismissDialogTimer.cancel();
                                        }

                                        blockBluetoothBarrier(reservation);
                                    }

                                    @Override
                                    public void onButton2Clicked() {
                                        if (activatingProgressDismissDialogTimer != null) {
                                            activatingProgressDismissDialogTimer.cancel();
                                        }

                                        ParkeasyProgressDialog.dismiss();
                                    }
                                });
                    }
                });

                //Report a connection failure if the timer is not cancelled within 15 seconds
                activatingProgressDismissDialogTimer = new CountdownTimer();
                // Duration and interval are both 15,000 ms and onInterval is empty, so the
                // callback acts only at termination, showing the same report and retry popup as a
                // failed connection.
                activatingProgressDismissDialogTimer.registerCallback(15000, 15000, new CountdownTimer.CountdownCallback() {
                    @Override
                    public void onInterval(int millisecondUntilFinished) {

                    }

                    @Override
                    public void onTerminated() {
                        MixPanel.addParameter("MallId", reservation.getZoneId());
                        MixPanel.addParameter("BluetoothMAC", reservation.getMacAddress());
                        MixPanel.addParameter("BayId", reservation.getBookingId());
                        MixPanel.track(EndSessionActivity.this, MixPanel.BasicEventName.BLUETOOTH_CONNECTION_FAIL);

                        Popup.twoButtonPopup(EndSessionActivity.this, "Oops!",
                                "Bluetooth connection failed to establish.", "Try again", "Cancel", new Popup.ButtonClickListener2() {
                                    @Override
                                    public void onButton1Clicked() {
                                        // This retry path cancels nothing, because the timer that
                                        // fired has already terminated.
                                        blockBluetoothBarrier(reservation);
                                    }

                                    @Override
                                    public void onButton2Clicked() {
                                        ParkeasyProgressDialog.dismiss();
                                    }
                                });
                    }
                });

            }
        }, 100);
    }

    /**
     * Forwards the ended reservation under the same Reservation key this activity reads, then
     * finishes so that back navigation does not return to the ended session.
     */
    private void openHourlyChargeSummaryPage(final Reservation reservation) {
        Intent intent = new Intent(EndSessionActivity.this, HourlyChargeFeedbackActivity.class);
        intent.putExtra("Reservation", reservation);

        startActivity(intent);
        finish();
    }

    /**
     * Rows follow insertion order of the reservation's four title/value pairs; for example, title1
     * and value1 form the first row of the price list.
     */
    private void setupPriceInfoTable() {
        OrderedMap<String, String> priceMap = new OrderedMap<>();
        priceMap.put(reservation.getPriceTitle1(), reservation.getPriceValue1());
        priceMap.put(reservation.getPriceTitle2(), reservation.getPriceValue2());
        priceMap.put(reservation.getPriceTitle3(), reservation.getPriceValue3());
        priceMap.put(reservation.getPriceTitle4(), reservation.getPriceValue4());

        LargePriceListAdapter adapter = new LargePriceListAdapter(this, priceMap);
        priceBreakdownListView.setAdapter(adapter);
    }

    /**
     * Builds and shows the full-screen ending-session popup with a barrier animation. The given
     * listener runs when the user taps the not-leaving text, before the popup fades out; callers
     * use it to reset the flags they set.
     */
    private PopupWindow endingSessionPopup(Popup.ButtonClickListener1 buttonClickListener1) {
        com.telvono.parkeasy_android.os.System.hideKeyboard(EndSessionActivity.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_ending_session, null);

        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            popup.setTouchable(true);
            popup.setOutsideTouchable(false);
        }

        popup.setFocusable(true);
        popup.setContentView(layout);

        // Showing is posted to the UI thread and skipped when the activity is finishing or
        // destroyed. Server callbacks can arrive after the screen has closed, and a popup cannot
        // be shown on a window that is gone.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices rely on
                // the isFinishing check alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                    return;
                }
                popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
            }
        });

        ImageView lowerBarrierAnimationView = layout.findViewById(R.id.lowering_barrier_animation_imageview);
        // The three frames last 500, 500 and 1000 ms, so one pass through them takes 2 seconds.
        new FramePlayer(lowerBarrierAnimationView)
                .addFrame(new Frame(500, R.drawable.unblocking_bay_animation_3))
                .addFrame(new Frame(500, R.drawable.unblocking_bay_animation_2))
                .addFrame(new Frame(1000, R.drawable.unblocking_bay_animation_1))
                .play();

        final LinearLayout popupLayout = layout.findViewById(R.id.popup_layout);
        layout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_shrink));

        TextView imNotLeavingTextview = layout.findViewById(R.id.im_not_leaving_textview);
        imNotLeavingTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first, so the caller's flags are reset before the fade-out
                // starts.
                buttonClickListener1.onButtonClicked();
                Animation anim = AnimationUtils.loadAnimation(EndSessionActivity.this, R.anim.fade_out_expand);
                popupLayout.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // new Handler() binds to the current thread's looper, here the main one
                        // since the click runs on it; dismissal waits 100 ms after the fade-out
                        // ends.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                popup.dismiss();
                            }
                        }, 100);
                    }
                });
            }
        });

        return popup;
    }

    /**
     * Cancelled reads are ignored.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    @Override
    public void onEVChargingStateChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot != null) {
            Log.d(TAG, "onEVChargingStateChange: dataSnapshot - " + dataSnapshot);
            String evChargingState = String.valueOf(dataSnapshot.getValue());
            Log.d(TAG, "onEVChargingStateChange: ev charging state - " + evChargingState);
            if (evChargingState.equals("true")) {
                isChargingStarted = true;
                evChargingButton.setText("Stop Charging");
                evChargingButton.setBackground(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.red_box));
            } else if (evChargingState.equals("false")) {
                isChargingStarted = false;
                evChargingButton.setText("Start Charging");
                evChargingButton.setBackground(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.green_box));
            }
        } else {
            Log.d(TAG, "onDataChange: dataSnapshot - null");
        }
    }
}
