/*
 * Shows one reservation, taken from the intent's "Reservation" parcelable extra, and lets the user
 * navigate to the bay, cancel, call for help or activate it. onCreate fills the bay, area and zone
 * views and loads the signage and bay photo asynchronously. It also starts a once-per-second
 * countdown to expiry that sets ticketExpired, which then blocks activation, cancellation and
 * navigation. Bays with a physical barrier use a long press that activates through the ticket
 * manager and then either lowers a Bluetooth barrier or shows a confirmation popup. Barrier-free
 * bays activate and then request charging. Confirming the bay ends in a success-claim report and a
 * move to the end-session or feedback screen; a cancellation leads through feedback popups that
 * submit reasons and close the activity.
 */
package com.telvono.parkeasy_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.ValueEventListener;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.ExtendedAppCompatActivity;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification.ParkeasyNotification;
import com.telvono.parkeasy_android.custom_view.LongClickButton;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.custom_view.b2c_listviewadapter.B2CFeedback;
import com.telvono.parkeasy_android.custom_view.b2c_listviewadapter.FeedBackListViewAdapter;
import com.telvono.parkeasy_android.custom_view.frame_player.Frame;
import com.telvono.parkeasy_android.custom_view.frame_player.FramePlayer;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.Photo;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.entities.location.Location;
import com.telvono.parkeasy_android.entities.location.LocationDetail;
import com.telvono.parkeasy_android.enums.ReservationStatus;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.firebase_database.ParkeasyUserFirebaseConsole;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.CountdownTimer;
import com.telvono.parkeasy_android.helpers.ImageDownloadHttpHandler;
import com.telvono.parkeasy_android.helpers.LocationHelper;
import com.telvono.parkeasy_android.helpers.LanvatecManager;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.helpers.WorldTime;
import com.telvono.parkeasy_android.helpers.database.helper.PhotoDatabaseHelper;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.os.System;
import com.telvono.parkeasy_android.utils.Converter;
import com.telvono.parkeasy_android.utils.TextStyling;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static com.telvono.parkeasy_android.event_report.MixPanel.BasicEventName.BLUETOOTH_CONNECTION_FAIL;
import static com.telvono.parkeasy_android.event_report.MixPanel.BasicEventName.USER_CALL_HELP;
import static com.telvono.parkeasy_android.event_report.MixPanel.BasicEventName.USER_CONFIRMED_SUCCESS;
import static com.telvono.parkeasy_android.utils.TextStyling.styleColor;

public class ActivateReservationActivity extends ExtendedAppCompatActivity {

    /**
     * Used as the log tag and as the "Page" analytics super property set in onResume.
     */
    private static final String TAG = "ActivateReservationActivity";
    /**
     * Set once in onCreate from the intent. Callbacks below often declare a local of the same name
     * holding the server's returned copy, which shadows this field inside that scope.
     */
    Reservation reservation;
    TextView areaName,zoneName,locationRemark_textView,rsvpBay,rsvpCountdownTime;
    User user;
    Button evChargingButton;
    /**
     * Activation control built in onCreate. It fires onLongClicked after a 1000 ms hold and
     * separately reports every press duration for analytics.
     */
    LongClickButton rsvpActivateButton;
    RelativeLayout defaultBaySignageLayout,rsvpActivateLayout;
    ImageView baySignageImage,rsvpMallImage,callHelplineImageView,magnifierIcon,rsvpBayImage,infoIcon,navigationImageView,cancelReservationImageView;
    ParkeasyUserFirebaseConsole firebaseConsole;
    /**
     * onDestroy detaches this listener from the single-bay availability query only when both it
     * and firebaseConsole are non-null.
     */
    ValueEventListener singleBayAvValueEventListener;
    /**
     * Fifteen-second timer created for each Bluetooth connection attempt. When it expires it only
     * logs a connection-failure event, unless a successful connection or a choice in the retry
     * popup cancels it first.
     */
    CountdownTimer activatingProgressDismissDialogTimer;
    /**
     * Two-minute timer started whenever the success popup appears. Either popup button cancels it;
     * if neither is pressed, its termination finishes the activity.
     */
    CountdownTimer awaitingResultTimer;
    /**
     * Drives the expiry label once per second and sets ticketExpired at the end; onDestroy cancels
     * it so no callbacks reach views after teardown.
     */
    CountdownTimer ticketValidityCountdownTimer;
    PopupWindow successActivationPopupWindow;
    /**
     * Created on the first call of oneButtonFeedbackListViewPopup and reused afterwards; each call
     * swaps in a freshly inflated content view.
     */
    PopupWindow popup_feedback_listview;
    /**
     * Same reuse rule as the list popup: built once, then given a new content view on every call.
     */
    PopupWindow popup_feedback_editText;
    /**
     * Null until the signage download succeeds. Once set, successActivationPopup reuses the same
     * drawable instead of the bay-id text.
     */
    BitmapDrawable downloadedBaySignage;
    FeedBackListViewAdapter feedbackAdapter;
    /**
     * Rebuilt on each feedback submission, either from the checked list rows or from the single
     * free-text comment.
     */
    List<String> feedbacks;
    String otherComment;
    /**
     * Options from the latest list popup, kept so that cancelling the free-text popup can reopen
     * the same list.
     */
    String[] messages;
    /**
     * Cached from the reservation in onCreate; onDestroy needs its level to detach the
     * availability listener.
     */
    LocationDetail locationDetail;
    Location reservedLocation;
    /**
     * Becomes true when the countdown terminates, or at once if no more than one second was left
     * at start. The activate, cancel and navigation handlers check it before doing anything else.
     */
    boolean ticketExpired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG,"before set content view");
        setContentView(R.layout.activity_activate_reservation);
        Log.v(TAG,"after set content view");

        // The toolbar title is hidden and home-as-up is enabled, so the white back arrow reaches
        // onOptionsItemSelected, which treats it like Back.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_b2c);
        toolbar.setNavigationIcon(R.drawable.back_button_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        areaName = (TextView) findViewById(R.id.activate_ticket_area_name_textview);
        zoneName = (TextView) findViewById(R.id.activate_ticket_zone_name_textview);
        rsvpBay = (TextView) findViewById(R.id.bay_signage_bay_id_text);
        rsvpCountdownTime = (TextView) findViewById(R.id.rsvp_time);

        defaultBaySignageLayout = (RelativeLayout) findViewById(R.id.default_bay_signage);

        baySignageImage = (ImageView) findViewById(R.id.bay_signage_image_view);
        rsvpBayImage = (ImageView) findViewById(R.id.location_photo);
        magnifierIcon = (ImageView) findViewById(R.id.magnifier_icon);
        infoIcon = (ImageView) findViewById(R.id.extra_info_icon);
        rsvpMallImage = (ImageView) findViewById(R.id.activate_reservation_mall);
        locationRemark_textView = (TextView) findViewById(R.id.directional_remark);
        rsvpActivateLayout = (RelativeLayout) findViewById(R.id.long_click_relative_layout);
        // The LongClickButton takes over the relative layout and inflates the activation button's
        // own layout into it.
        rsvpActivateButton = new LongClickButton(this,rsvpActivateLayout);
        rsvpActivateButton.setLayout(R.layout.activate_reservation_button_linear_layout);

        // The intent extras must carry a "Reservation" parcelable. Its location and location
        // detail are cached in fields because listeners, popups and onDestroy read them later.
        Bundle getBasket = getIntent().getExtras();
        reservation = getBasket.getParcelable("Reservation");
        reservedLocation = reservation.getLocation();
        locationDetail = reservedLocation.getLocationDetail();

        locationRemark_textView.setText(reservedLocation.getZoneInfo3());
        areaName.setText(reservedLocation.getAreaName());
        zoneName.setText(reservation.getLocation().getZoneName());
        rsvpBay.setText(reservedLocation.getBayId());
        // The user is resolved from the current auth session, and its ticket manager performs
        // every server call made from this screen.
        user = UserManager.getInstance(this).getUser(AuthSessionImpl.getCurrentAuthSession(this));
        firebaseConsole = ParkeasyUserFirebaseConsole.getInstance(this);

        cancelReservationImageView = (ImageView) findViewById(R.id.cancel_reservation_image);
        callHelplineImageView = (ImageView) findViewById(R.id.call_helpline_image);
        navigationImageView = (ImageView) findViewById(R.id.navigation_image);
        navigationImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showNavigationPopup(new AsyncResult<Result<Boolean>>() {
                    @Override
                    public void onComplete(Result<Boolean> result) {
                        if(result.isSuccess()){
                            System.shareCoordinate(ActivateReservationActivity.this,reservedLocation.getLocationDetail().getCoordinate());
                        }
                    }
                });
            }
        },200);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the signage download succeeds, the bitmap becomes the signage background, the
                // default text signage is hidden and the drawable is kept for the success popup.
                // If it fails, the default signage showing the bay id stays visible.
                new ImageDownloadHttpHandler(reservation.getLocation().getBaySignageUrl()).download(new AsyncResult<Result<Bitmap>>(){
                    @Override
                    public void onComplete(Result<Bitmap> result) {
                        if(result.isSuccess()){
                            downloadedBaySignage = new BitmapDrawable(getResources(),result.getResult());
                            baySignageImage.setBackground(downloadedBaySignage);
                            defaultBaySignageLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                });

                // The bay photo is looked up first in the local "ParkeasyBayImages" store by bay
                // image id. Only on a miss is it downloaded, and a failed download shows the
                // failure graphic, so the view always ends up with some image.
                final PhotoDatabaseHelper photoDatabaseHelper = PhotoDatabaseHelper.getInstance(getApplicationContext(),"ParkeasyBayImages");
                photoDatabaseHelper.readAsync(reservedLocation.getBayImageId(),new AsyncResult<Photo>() {
                    @Override
                    public void onComplete(Photo photo) {
                        if(photo!=null){
                            setBayImage(photo.getBitmap());
                        }else{
                            user.getTicketManager().downloadBayImage(ActivateReservationActivity.this,reservation,new AsyncResult<Result<Photo>>() {
                                @Override
                                public void onComplete(Result<Photo> result) {
                                    if(result.isSuccess()){
                                        setBayImage(result.getResult().getBitmap());
                                    }else{
                                        setBayImage(getResources().getDrawable(R.drawable.download_failed_graphic));
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        // Records the reservation and the user's entrance-navigation preference for this zone as
        // analytics parameters before logging the page-start event.
        MixPanel.addReservationAsProp(reservation);
        MixPanel.addParameter("ShowNavigationHelper", String.valueOf(SharedPref.getEntranceNavigationPreference(this,reservation.getZoneId())));
        MixPanel.track(this,MixPanel.BasicEventName.START_ACTIVATION_PAGE);

        //Start code block for OnClickListeners
        magnifierIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the image gallery for this bay with the title "area - zone", the image id,
                // zone id and coordinates. It then logs a map-view event with the location,
                // booking id and last known GPS coordinate.
                Intent navigateToMallImageGallery = new Intent(ActivateReservationActivity.this,MallImageGalleryActivity.class);
                navigateToMallImageGallery.putExtra("Title",reservedLocation.getAreaName()+" - "+reservedLocation.getZoneName());
                navigateToMallImageGallery.putExtra("ImageId",reservedLocation.getBayImageId());
                navigateToMallImageGallery.putExtra("ZoneId",reservation.getZoneId());
                navigateToMallImageGallery.putExtra("Latitude",reservedLocation.getLocationDetail().getCoordinate().getLatitude());
                navigateToMallImageGallery.putExtra("Longitude",reservedLocation.getLocationDetail().getCoordinate().getLongitude());
                navigateToMallImageGallery.putExtra("WhichPage","Act_Nav_Indoor_Page");
                startActivity(navigateToMallImageGallery);
                MixPanel.addParameter("LocationId",reservedLocation.getZoneId());
                MixPanel.addParameter("ReservationId",reservation.getBookingId());
                MixPanel.addParameter("GPSLocation",LocationHelper.getLastKnownCoordinate(ActivateReservationActivity.this).toString());
                MixPanel.track(ActivateReservationActivity.this,MixPanel.BasicEventName.ACT_NAV_PAGE_VIEW_MAP);
            }
        });

        // A press held for 1000 ms activates the reservation. If the reservation has expired, a
        // red notification shows for 3000 ms instead. Short taps do nothing.
        rsvpActivateButton.setOnLongClickListener(1000, new LongClickButton.OnLongClickListener() {
            @Override
            public void onLongClicked() {
                if(ticketExpired){
                    ParkeasyNotification.getManager().push("Reservation expired", R.color.parkeasyBgred,3000L);
                }else{
                    activateTicket(reservation);
                }
            }

            @Override
            public void onClicked() { }
        });

        // Every press reports how long it was held, and this only picks the analytics event. For
        // example, a 650 ms tap logs a short click and a 1200 ms hold logs a long click.
        rsvpActivateButton.monitorLongClickBehavior(new AsyncResult<Long>() {
            @Override
            public void onComplete(Long duration) {
                MixPanel.addReservationAsProp(reservation);
                if(duration>=1000){
                    MixPanel.track(ActivateReservationActivity.this,MixPanel.BasicEventName.ACTIVATE_BUTTON_LONG_CLICK);
                }else{
                    MixPanel.track(ActivateReservationActivity.this,MixPanel.BasicEventName.ACTIVATE_BUTTON_SHORT_CLICK);
                }
            }
        });

        // Cancelling asks for confirmation first. Confirm shows a progress dialog and cancels
        // through the ticket manager. On success it syncs the local reservation database and opens
        // the feedback list; on failure it shows the server's error text.
        cancelReservationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ticketExpired){
                    ParkeasyNotification.getManager().push("Ticket had expired.",R.color.parkeasyBgblue,2500);
                }else{
                    Popup.twoButtonPopup(ActivateReservationActivity.this, "Confirm cancellation?", "You will get a full refund if your cancellation is within 1 minute of your booking time.", "Confirm", "Go Back", new Popup.ButtonClickListener2() {
                        @Override
                        public void onButton1Clicked() {
                            ParkeasyProgressDialog.show(ActivateReservationActivity.this, "Cancelling reservation...");
                            user.getTicketManager().cancel(ActivateReservationActivity.this, reservation, new AsyncResult<Result<String>>() {
                                @Override
                                public void onComplete(Result<String> result) {
                                    ParkeasyProgressDialog.dismiss();
                                    if (result.isSuccess()) {

                                        //Sync the database after the user cancelled the ticket.
                                        user.getTicketManager().syncReservationDatabase(ActivateReservationActivity.this, null);


                                        // The last option, "Other", is the row that
                                        // oneButtonFeedbackListViewPopup treats as the free-text
                                        // reason, so it must stay last.
                                        String[] feedbacks = {"Cannot unlock bay", "Could not find bay", "Hard to use", "Someone parked at my spot", "Bad location", "Just testing", "Other"};
                                        oneButtonFeedbackListViewPopup(feedbacks);
                                        MixPanel.addReservationAsProp(reservation);
                                        MixPanel.track(ActivateReservationActivity.this, MixPanel.BasicEventName.CANCEL_TICKET);
                                    } else {
                                        Popup.oneButtonPopup(ActivateReservationActivity.this, "Cancellation failed", result.getError(), "Ok, got it");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onButton2Clicked() {
                        }
                    });
                }
            }
        });

        // Lets the user reopen the entrance popup on demand. The result is handled like the
        // automatic popup in onCreate, and a navigation event is logged first.
        navigationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ticketExpired){
                    ParkeasyNotification.getManager().push("Ticket had expired.",R.color.parkeasyBgblue,2500);
                }else{
                    MixPanel.addReservationAsProp(reservation);
                    MixPanel.track(ActivateReservationActivity.this,MixPanel.BasicEventName.USER_NAV_TO_ENTRANCE);
                    showNavigationPopup(new AsyncResult<Result<Boolean>>() {
                        @Override
                        public void onComplete(Result<Boolean> result) {
                            if(result.isSuccess()){
                                System.shareCoordinate(ActivateReservationActivity.this,reservedLocation.getLocationDetail().getCoordinate());
                            }
                        }
                    });
                }
            }
        });

        callHelplineImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String HELPLINE_NUMBER = "+60000000000" ;
                System.openDialer(ActivateReservationActivity.this,HELPLINE_NUMBER);
            }
        });

        //End code block for OnClickListeners

        //Start code block to calculate the reservation expiry time.
        long timeDifference = Long.valueOf(reservation.getBookingTimeStamp()) + Long.valueOf(reservation.getArriveWithinInMinute()) - WorldTime.currentTimeMillis();
        // Remaining milliseconds are the booking timestamp plus the arrive-within value minus the
        // current world time. Both strings are parsed with Long.valueOf, so a non-numeric value
        // throws NumberFormatException here.
        ticketValidityCountdownTimer = new CountdownTimer();
        // Only more than one second remaining starts the countdown. For example, 800 ms left marks
        // the ticket expired immediately.
        if(timeDifference > 1000){
            // The timer ticks every 1000 ms for timeDifference ms, and each tick subtracts
            // triggerCounter seconds from the starting value. For example, 125000 ms at tick 5
            // leaves 120000 ms, shown as "2m 0s".
            ticketValidityCountdownTimer.registerCallback(timeDifference, 1000, new CountdownTimer.CountdownCallback() {
                @Override
                public void onInterval(int triggerCounter) {
                    final Converter.Time timeLeft = Converter.convert(timeDifference - (triggerCounter*1000L));
                    Log.d(TAG,"time left: "+timeLeft.getDay()+"d "+timeLeft.getHour()+"h "+timeLeft.getMinute()+"m "+timeLeft.getSecond()+"s");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Larger units appear only when they are non-zero: days when at least
                            // one day is left, hours when days are zero but hours are positive,
                            // otherwise minutes and seconds only.
                            if(timeLeft.getDay()>0){
                                rsvpCountdownTime.setText(timeLeft.getDay()+"d "+timeLeft.getHour()+"h "+timeLeft.getMinute()+"m "+timeLeft.getSecond()+"s");
                            }else if(timeLeft.getHour()>0){
                                rsvpCountdownTime.setText(timeLeft.getHour()+"h "+timeLeft.getMinute()+"m "+timeLeft.getSecond()+"s");
                            }else{
                                rsvpCountdownTime.setText(timeLeft.getMinute()+"m "+timeLeft.getSecond()+"s");
                            }
                        }
                    });
                }

                @Override
                public void onTerminated() {
                    // The label and the flag are updated on the UI thread, the same thread on
                    // which the click handlers read ticketExpired.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rsvpCountdownTime.setText("Expired");
                            ticketExpired = true;
                        }
                    });
                }
            });
        }else{
            rsvpCountdownTime.setText("Expired");
            ticketExpired = true;
        }
        //End code block to calculate the reservation expiry time.

        //Ask whether the user has parked if the reservation was already activated.
        if(reservation.getStatus()== ReservationStatus.ACTIVATED){
            // For an already activated reservation, the screen asks after 200 ms whether the car
            // is parked. "Yes" reports a success claim and leaves for the end screen whatever the
            // result: the server's copy is used on success, the field reservation on failure. "No"
            // only logs an event.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    MixPanel.addReservationAsProp(reservation);
                    MixPanel.track(ActivateReservationActivity.this,MixPanel.BasicEventName.ACTIVATED_TICKET_EARLIER);
                    Popup.twoButtonPopupWithDrawableGraphic(ActivateReservationActivity.this, "Parked?", "Have you parked your car yet?", R.drawable.ok_face, "Yes", "No", new Popup.ButtonClickListener2() {
                        @Override
                        public void onButton1Clicked() {
                            MixPanel.addReservationAsProp(reservation);
                            MixPanel.track(ActivateReservationActivity.this,MixPanel.BasicEventName.ACTIVATED_TICKET_POPUP_POSITIVE);
                            ParkeasyProgressDialog.show(ActivateReservationActivity.this, "Contacting Server...");
                            user.getTicketManager().reportSuccessClaim(reservation, new AsyncResult<Result<Reservation>>() {
                                @Override
                                public void onComplete(Result<Reservation> result) {
                                    ParkeasyProgressDialog.dismiss();
                                    if(result.isSuccess()){
                                        Reservation reservation = result.getResult();
                                        successReportSuccess(reservation);
                                    }else{
                                        failReportSuccess(ActivateReservationActivity.this.reservation);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onButton2Clicked() {
                            MixPanel.addReservationAsProp(reservation);
                            MixPanel.track(ActivateReservationActivity.this,MixPanel.BasicEventName.ACTIVATED_TICKET_POPUP_NEGATIVE);
                        }
                    });
                }
            },200);
        }

        LinearLayout startChargingButtonLayout = (LinearLayout) findViewById(R.id.start_charging_button_layout);
        evChargingButton = (Button) findViewById(R.id.start_charging_button);
        evChargingButton.setText("Start Charging");
        evChargingButton.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.green_box));
        // Only a physical-barrier value of exactly "No" hides the long-press control and shows the
        // charging button; any other value does the reverse. A null value would throw at equals.
        if(reservation.getPhysicalBarrier().equals("No")){ //Physical barrier is absent.
            rsvpActivateLayout.setVisibility(View.GONE);
            startChargingButtonLayout.setVisibility(View.VISIBLE);
        }else{ // Physical barrier is present
            rsvpActivateLayout.setVisibility(View.VISIBLE);
            startChargingButtonLayout.setVisibility(View.GONE);
        }

        evChargingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Charging starts only after the user confirms the charging gun is plugged in;
                // "Cancel" just closes the popup.
                Popup.twoButtonPopupWithDrawableGraphic(ActivateReservationActivity.this, "Plug In?", "Please make sure you have plugged in the charging gun.", R.drawable.ev_gun_plug_in, "I've plugged in", "Cancel", new Popup.ButtonClickListener2() {
                    @Override
                    public void onButton1Clicked() {
                        activateTicketWithoutPhysicalBarrier(reservation);
                    }

                    @Override
                    public void onButton2Clicked() {
                        //Do nothing and dismiss dialog.
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the analytics page property is reset after
        // returning from other screens.
        MixPanel.superProperties(this,"Page",TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow is routed through onBackPressed, and the item still falls through to
        // the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        //Remove the listener that listens to the single bay's status.
        if(singleBayAvValueEventListener!=null&&firebaseConsole!=null){
            // The zone id, level and bay id must match those used when the listener was
            // registered, or the listener stays attached.
            firebaseConsole.removeSingleBayAvailabilityListener(reservation.getZoneId(),locationDetail.getLevel(),reservedLocation.getBayId(),singleBayAvValueEventListener);
        }

        if(ticketValidityCountdownTimer!=null){
            // Stops the expiry countdown so its callbacks no longer post UI updates to a destroyed
            // activity.
            ticketValidityCountdownTimer.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed on to LocationHelper in addition to the default handling.
        LocationHelper.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Activation path for bays without a physical barrier. A refused activation dismisses the
     * progress dialog and shows the server's reason. Otherwise the activated reservation goes
     * straight into the charging request, which owns dismissing the progress dialog from then on.
     */
    private void activateTicketWithoutPhysicalBarrier(Reservation reservation) {
        ParkeasyProgressDialog.show(ActivateReservationActivity.this,"Activating reservation...");
        user.getTicketManager().activate(ActivateReservationActivity.this,reservation,result -> {
            if(result.isSuccess()){
                requestToStartCharging(result.getResult());
            }else{
                ParkeasyProgressDialog.dismiss();
                Popup.oneButtonPopup(ActivateReservationActivity.this, "Error",result.getError(),"Okay, got it.");
            }
        });
    }

    /**
     * Activates through the ticket manager, then branches on the returned reservation's activation
     * method, compared case-insensitively. Any method other than BLUETOOTH, ZIGBEE or WIRELESS
     * just dismisses the progress dialog. On failure the progress dialog stays behind the error
     * popup until "Cancel"; "Try again" calls this method again with the same reservation.
     */
    private void activateTicket(final Reservation reservation){
        ParkeasyProgressDialog.show(ActivateReservationActivity.this,"Activating reservation...");
        user.getTicketManager().activate(ActivateReservationActivity.this,reservation,new AsyncResult<Result<Reservation>>() {
            @Override
            public void onComplete(Result<Reservation> result) {

                if(result.isSuccess()) {
                    final Reservation reservation = result.getResult();
                    ParkeasyProgressDialog.dismiss();
                    // Bluetooth bays still need the barrier lowered from the phone, so the flow
                    // continues in unblockBluetoothBarrier.
                    if("BLUETOOTH".equalsIgnoreCase(reservation.getActivationMethod())){
                        unblockBluetoothBarrier(reservation);
                    }else if("ZIGBEE".equalsIgnoreCase(reservation.getActivationMethod())||"WIRELESS".equalsIgnoreCase(reservation.getActivationMethod())){
                        // ZIGBEE and WIRELESS bays go straight to the success popup. Its first
                        // button cancels the wait timer and reports a success claim, and both
                        // outcomes lead to the end screen. The second button cancels the timer and
                        // opens the helpline.
                        successActivationPopupWindow = successActivationPopup(new Popup.ButtonClickListener2() {
                            @Override
                            public void onButton1Clicked() {
                                if (awaitingResultTimer != null) {
                                    awaitingResultTimer.cancel();
                                }
                                ParkeasyProgressDialog.show(ActivateReservationActivity.this, "Contacting server...");
                                user.getTicketManager().reportSuccessClaim(reservation, new AsyncResult<Result<Reservation>>() {
                                    @Override
                                    public void onComplete(Result<Reservation> result) {
                                        ParkeasyProgressDialog.dismiss();
                                        if (result.isSuccess()) {
                                            final Reservation reservation = result.getResult();
                                            successReportSuccess(reservation);
                                        } else {
                                            failReportSuccess(reservation);
                                        }
                                    }
                                });
                            }
                            @Override
                            public void onButton2Clicked() {
                                    if (awaitingResultTimer != null) {
                                        awaitingResultTimer.cancel();
                                    }
                                    openCallHelpline(reservation);
                            }
                        });
                        awaitingResultTimer = new CountdownTimer();
                        // Duration and interval are both 120000 ms, so there is a single tick and
                        // then termination after two minutes, which closes the screen if no popup
                        // button was pressed.
                        awaitingResultTimer.registerCallback(120000, 120000,new CountdownTimer.CountdownCallback() {
                            @Override
                            public void onInterval(int triggerCounter) { }
                            @Override
                            public void onTerminated() {
                                    finish();
                            }
                        });
                    }
                }else{
                    Popup.twoButtonPopup(ActivateReservationActivity.this,"Oops!",result.getError(),"Try again", "Cancel", new Popup.ButtonClickListener2() {
                        @Override
                        public void onButton1Clicked() {
                            activateTicket(reservation);
                        }

                        @Override
                        public void onButton2Clicked() {
                            ParkeasyProgressDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server to turn charging on for the booking id with the state "true". On success it
     * reports a success claim and then always navigates, using the claim's reservation if that
     * succeeded and the activated reservation otherwise. A charging failure dismisses the dialog
     * and shows the server error.
     */
    private void requestToStartCharging(final Reservation activatedReservation) {
        ParkeasyProgressDialog.show(this,"Starting charger ...");
        user.getTicketManager().changeChargingState(this, activatedReservation.getBookingId(), "true",new AsyncResult<Result<JSONObject>>() {
            @Override
            public void onComplete(Result<JSONObject> result) {
                if(result.isSuccess()){

                    //Report success claim if the result is successful.
                    user.getTicketManager().reportSuccessClaim(activatedReservation, new AsyncResult<Result<Reservation>>() {

                        @Override
                        public void onComplete(Result<Reservation> result) {
                            ParkeasyProgressDialog.dismiss();
                            // Whatever the claim's outcome, navigation has a reservation, and the
                            // progress dialog shown by the activation path is dismissed only at
                            // this point.
                            final Reservation reservation = result.isSuccess() ? result.getResult() : activatedReservation;
                            if (result.isSuccess()) {
                                // Analytics here use the activity's original reservation field,
                                // not the returned copy.
                                MixPanel.addReservationAsProp(ActivateReservationActivity.this.reservation);
                                MixPanel.track(ActivateReservationActivity.this,USER_CONFIRMED_SUCCESS);
                                MixPanel.increment(ActivateReservationActivity.this,"TotalReportedSuccess");
                            }
                            navigateToEndSessionPage(reservation);
                        }
                    });
                    // The toast appears as soon as the claim request is issued, before its answer
                    // arrives.
                    Toast.makeText(ActivateReservationActivity.this,"Request to start charging has been sent.",Toast.LENGTH_SHORT).show();
                }else{
                    ParkeasyProgressDialog.dismiss();
                    Popup.oneButtonPopup(ActivateReservationActivity.this, "Error",result.getError(),"Okay, got it.");
                }
            }
        });
    }

    /**
     * Shows a progress dialog and, 100 ms later, asks the barrier manager singleton to connect for
     * this reservation while a 15-second failure timer runs. After a connection it sends unblock.
     * If the unblock succeeds, the success popup and the two-minute wait timer follow, just as for
     * wireless bays. Failures at either step offer a retry that repeats the whole sequence.
     */
    private void unblockBluetoothBarrier (final Reservation reservation){
        ParkeasyProgressDialog.show(ActivateReservationActivity.this,"Lowering Barrier...");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                final LanvatecManager lanvatecManager = LanvatecManager.getInstance(ActivateReservationActivity.this);
                lanvatecManager.establishConnection(reservation, new AsyncResult<Result<Boolean>>() {
                    @Override
                    public void onComplete(Result<Boolean> result) {
                        if(result.isSuccess()){
                            // A successful connection cancels the 15-second timer so that no
                            // failure event is logged for this attempt.
                            if(activatingProgressDismissDialogTimer!=null){
                                activatingProgressDismissDialogTimer.cancel();
                            }

                            lanvatecManager.unblock(reservation, new AsyncResult<Result<Boolean>>() {
                                @Override
                                public void onComplete(Result<Boolean> result) {
                                    // Unblocking has finished either way, so the progress dialog
                                    // is dismissed before either popup appears.
                                    ParkeasyProgressDialog.dismiss();
                                    if(result.isSuccess()){
                                        successActivationPopupWindow = successActivationPopup(new Popup.ButtonClickListener2() {
                                            @Override
                                            public void onButton1Clicked() {
                                                if(awaitingResultTimer!=null){
                                                    awaitingResultTimer.cancel();
                                                }
                                                ParkeasyProgressDialog.show(ActivateReservationActivity.this,"Contacting server...");
                                                user.getTicketManager().reportSuccessClaim(reservation, new AsyncResult<Result<Reservation>>() {
                                                    @Override
                                                    public void onComplete(Result<Reservation> result) {
                                                        ParkeasyProgressDialog.dismiss();
                                                        if(result.isSuccess()){
                                                            final Reservation reservation = result.getResult();
                                                            successReportSuccess(reservation);
                                                        }else{
                                                           failReportSuccess(reservation);
                                                        }
                                                    }
                                                });
                                            }
                                            @Override
                                            public void onButton2Clicked() {
                                                if(awaitingResultTimer!=null){
                                                    awaitingResultTimer.cancel();
                                                }
                                                openCallHelpline(reservation);
                                            }
                                        });
                                        awaitingResultTimer = new CountdownTimer();
                                        awaitingResultTimer.registerCallback(120000, 120000,new CountdownTimer.CountdownCallback() {
                                            @Override
                                            public void onInterval(int triggerCounter) {

                                            }

                                            @Override
                                            public void onTerminated() {
                                                    finish();
                                            }
                                        });
                                    }else{

                                        // If the unblock fails after a successful connection, the
                                        // progress dialog is already dismissed; "Try again"
                                        // restarts from a new connection.
                                        Popup.twoButtonPopup(ActivateReservationActivity.this,"Oops!","Bluetooth connection failed to establish.","Try again", "Cancel", new Popup.ButtonClickListener2() {
                                            @Override
                                            public void onButton1Clicked() {
                                                unblockBluetoothBarrier(reservation);
                                            }

                                            @Override
                                            public void onButton2Clicked() {
                                                ParkeasyProgressDialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                        }else{
                            // Logs the connection failure with the zone id, the barrier's MAC
                            // address and the booking id under "BayId".
                            MixPanel.addParameter("MallId",reservation.getZoneId());
                            MixPanel.addParameter("BluetoothMAC",reservation.getMacAddress());
                            MixPanel.addParameter("BayId",reservation.getBookingId());
                            MixPanel.track(ActivateReservationActivity.this,BLUETOOTH_CONNECTION_FAIL);

                            // Both choices cancel the 15-second timer so it cannot log a second
                            // failure for this attempt. "Try again" then restarts the sequence,
                            // which creates a new timer.
                            Popup.twoButtonPopup(ActivateReservationActivity.this,"Bluetooth Connection Failed","Please make sure you are near to the bay.","Try again", "Cancel", new Popup.ButtonClickListener2() {
                                @Override
                                public void onButton1Clicked() {
                                    if(activatingProgressDismissDialogTimer!=null){
                                        activatingProgressDismissDialogTimer.cancel();
                                    }
                                    unblockBluetoothBarrier(reservation);
                                }
                                @Override
                                public void onButton2Clicked() {
                                    if(activatingProgressDismissDialogTimer!=null){
                                        activatingProgressDismissDialogTimer.cancel();
                                    }
                                    ParkeasyProgressDialog.dismiss();
                                }
                            });
                        }
                    }
                });
                // Created right after the connection attempt starts, as a single 15000 ms tick. On
                // expiry it only logs the failure event; it neither dismisses the progress dialog
                // nor stops the connection attempt.
                activatingProgressDismissDialogTimer = new CountdownTimer();
                activatingProgressDismissDialogTimer.registerCallback(15000, 15000, new CountdownTimer.CountdownCallback() {
                    @Override
                    public void onInterval(int triggerCounter) { }

                    @Override
                    public void onTerminated() {
                        MixPanel.addParameter("MallId",reservation.getZoneId());
                        MixPanel.addParameter("BluetoothMAC",reservation.getMacAddress());
                        MixPanel.addParameter("BayId",reservation.getBookingId());
                        MixPanel.track(ActivateReservationActivity.this,BLUETOOTH_CONNECTION_FAIL);
                    }
                });
            }
        },100);
    }

    private void setBayImage(Bitmap image){
        // Wraps the bitmap with this activity's resources so it can share the Drawable path below.
        setBayImage(new BitmapDrawable(getResources(),image));
    }

    /**
     * Shows the bay photo fit-centred and makes it open the gallery with the same extras as the
     * magnifier, but without the analytics event. The magnifier becomes visible whenever any image
     * is set, including the failure graphic.
     */
    private void setBayImage(Drawable image){
        rsvpBayImage.setImageDrawable(image);
        rsvpBayImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rsvpBayImage.setAdjustViewBounds(false);

        rsvpBayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent navigateToMallImageGallery = new Intent(ActivateReservationActivity.this,MallImageGalleryActivity.class);
                navigateToMallImageGallery.putExtra("Title",reservedLocation.getAreaName()+" - "+reservedLocation.getZoneName());
                navigateToMallImageGallery.putExtra("ImageId",reservedLocation.getBayImageId());
                navigateToMallImageGallery.putExtra("ZoneId",reservation.getZoneId());
                navigateToMallImageGallery.putExtra("Latitude",reservedLocation.getLocationDetail().getCoordinate().getLatitude());
                navigateToMallImageGallery.putExtra("Longitude",reservedLocation.getLocationDetail().getCoordinate().getLongitude());
                navigateToMallImageGallery.putExtra("WhichPage","Act_Nav_Indoor_Page");
                startActivity(navigateToMallImageGallery);
            }
        });

        magnifierIcon.setVisibility(View.VISIBLE);
        magnifierIcon.setClickable(true);
    }

    /**
     * Builds a full-screen, focusable popup that ignores touches outside it, and returns it at
     * once. Showing is posted to the UI thread and skipped if the activity is finishing or, on API
     * 17 and later where isDestroyed exists, already destroyed. A window attached to a dead
     * activity cannot be shown.
     */
    private PopupWindow successActivationPopup(final Popup.ButtonClickListener2 buttonClickListener2){

        System.hideKeyboard(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_success_activation, null);
        final PopupWindow popup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.setContentView(layout);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                    return;
                }
                popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
            }
        });

        ImageView barrierAnimationImageView = (ImageView) layout.findViewById(R.id.lowering_barrier_animation_imageview);

        FramePlayer lowerBarrierPlayer = new FramePlayer(barrierAnimationImageView);
        // The barrier-lowering animation plays three frames for 500, 500 and 1000 ms.
        lowerBarrierPlayer.addFrame(new Frame(500,R.drawable.unblocking_bay_animation_1))
                .addFrame(new Frame(500,R.drawable.unblocking_bay_animation_2))
                .addFrame(new Frame(1000,R.drawable.unblocking_bay_animation_3))
                .play();

        // The popup reuses the downloaded signage if there is one; otherwise it shows the bay id
        // in the default signage.
        if(downloadedBaySignage==null){
            ((TextView) layout.findViewById(R.id.bay_signage_bay_id_text)).setText(reservedLocation.getBayId());
        }else{
            RelativeLayout defaultBaySignage = (RelativeLayout) layout.findViewById(R.id.default_bay_signage);
            ImageView baySignage = (ImageView) layout.findViewById(R.id.bay_signage_image_view);
            defaultBaySignage.setVisibility(View.INVISIBLE);
            baySignage.setBackground(downloadedBaySignage);
        }

        final LinearLayout popup_layout = layout.findViewById(R.id.popup_layout);
        // The whole popup fades in while shrinking. Each button later fades out only the inner
        // popup_layout before dismissing.
        layout.startAnimation(AnimationUtils.loadAnimation(this,R.anim.fade_in_shrink));

        Button btn1 = (Button) layout.findViewById(R.id.button1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's callback runs before the exit animation starts. The popup is
                // dismissed 100 ms after the fade-out animation ends.
                buttonClickListener2.onButton1Clicked();
                final Animation animation = AnimationUtils.loadAnimation(ActivateReservationActivity.this,R.anim.fade_out_expand);

                popup_layout.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                popup.dismiss();
                            }
                        },100);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
            }
        });

        final Button btn2 = (Button) layout.findViewById(R.id.helpline_button);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the first button: the helpline callback runs first, then the
                // fade-out, then dismissal 100 ms later.
                buttonClickListener2.onButton2Clicked();
                final Animation animation = AnimationUtils.loadAnimation(ActivateReservationActivity.this,R.anim.fade_out_expand);
                popup_layout.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                popup.dismiss();
                            }
                        },100);

                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
            }
        });

        final ProgressBar helplineProgressBar = (ProgressBar) layout.findViewById(R.id.helpline_button_progress_bar);

        CountdownTimer helplineUnlockCountDownTimer = new CountdownTimer();
        // Fills the helpline button's progress bar over 10000 ms in 1000 ms ticks, where percent =
        // ceil(triggerCounter × 1000 × 100 / 10000). For example, tick 3 gives 30. At the end the
        // bar resets to 0 and the helpline button is enabled with blue text.
        helplineUnlockCountDownTimer.registerCallback(10000, 1000, new CountdownTimer.CountdownCallback() {
            @Override
            public void onInterval(final int triggerCounter) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int percent = (int) Math.ceil(triggerCounter * 1.0 * 1000 * 100 / (double) 10000);
                        helplineProgressBar.setProgress(percent);
                    }
                });
            }

            @Override
            public void onTerminated() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        helplineProgressBar.setProgress(0);
                        btn2.setEnabled(true);
                        btn2.setTextColor(getResources().getColor(R.color.parkeasyBgblue));
                    }
                });
            }
        });

        return popup;
    }

    /**
     * Logs the confirmed-success event and increments "TotalReportedSuccess", then routes like the
     * other two end methods. A charge type of exactly "hourly" goes to EndSessionActivity, and
     * anything else, including null, goes to FeedbackReservation. The reservation is passed along
     * and this activity finishes.
     */
    private void successReportSuccess(Reservation reservation) {
        MixPanel.addReservationAsProp(reservation);
        MixPanel.track(this,USER_CONFIRMED_SUCCESS);
        MixPanel.increment(this,"TotalReportedSuccess");
        Intent endSessionIntent;
        if("hourly".equals(reservation.getPriceInfo().getChargeType())){
            endSessionIntent = new Intent(ActivateReservationActivity.this, EndSessionActivity.class);
        }else {
            endSessionIntent = new Intent(ActivateReservationActivity.this, FeedbackReservation.class);
        }
        endSessionIntent.putExtra("Reservation", reservation);
        startActivity(endSessionIntent);
        finish();
    }

    /**
     * Used when the success claim fails. It routes by charge type like successReportSuccess but
     * logs no analytics, so the user still leaves this screen.
     */
    private void failReportSuccess(Reservation reservation) {
        Intent endSessionIntent;
        if("hourly".equals(reservation.getPriceInfo().getChargeType())){
            endSessionIntent = new Intent(ActivateReservationActivity.this, EndSessionActivity.class);
        }else {
            endSessionIntent = new Intent(ActivateReservationActivity.this, FeedbackReservation.class);
        }
        endSessionIntent.putExtra("Reservation", reservation);
        startActivity(endSessionIntent);
        finish();
    }

    /**
     * Used by the charging path, which logs its own success analytics before calling this; the
     * routing is the same as above.
     */
    private void navigateToEndSessionPage(Reservation reservation) {
        Intent endSessionIntent;
        if("hourly".equals(reservation.getPriceInfo().getChargeType())){
            endSessionIntent = new Intent(ActivateReservationActivity.this, EndSessionActivity.class);
        }else {
            endSessionIntent = new Intent(ActivateReservationActivity.this, FeedbackReservation.class);
        }
        endSessionIntent.putExtra("Reservation", reservation);
        startActivity(endSessionIntent);
        finish();
    }

    /**
     * Opens FeedbackReservation with "Helpline" set to true and no reservation extra. This
     * activity is not finished, so it remains underneath.
     */
    private void openCallHelpline(Reservation reservation){
        MixPanel.addReservationAsProp(reservation);
        MixPanel.track(ActivateReservationActivity.this,USER_CALL_HELP);
        Intent feedbackReservationIntent = new Intent(ActivateReservationActivity.this,FeedbackReservation.class);
        feedbackReservationIntent.putExtra("Helpline",true);
        startActivity(feedbackReservationIntent);
    }

    //Pop up options to let user know anything else
    public void oneButtonFeedbackListViewPopup(String ... text){

        // The options are stored for reopening the list later, then turned into unchecked rows.
        // The final option is always handled as the free-text reason.
        messages = text;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_b2c_feedback_listview, null);

        // The popup window is created only once. Later calls reuse it with a new content view, so
        // earlier listeners refer to views that are no longer shown.
        if(popup_feedback_listview == null){
            popup_feedback_listview = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        popup_feedback_listview.setTouchable(true);
        popup_feedback_listview.setFocusable(true);
        popup_feedback_listview.setOutsideTouchable(false);
        popup_feedback_listview.setContentView(layout);
        popup_feedback_listview.showAtLocation(layout, Gravity.CENTER, 0, 0);
        final Button confirm_button = (Button) layout.findViewById(R.id.button1);
        final ListView feedbackListView = (ListView) layout.findViewById(R.id.b2c_feedback_listview);

        List<B2CFeedback> b2cFeedbackList = new ArrayList<>();
        for(int index=0; index<text.length; index++) {
            b2cFeedbackList.add(new B2CFeedback(text[index],false));
        }

        feedbackAdapter = new FeedBackListViewAdapter(this, b2cFeedbackList);
        feedbackListView.setAdapter(feedbackAdapter);

        // Only a click on the last row is handled here. It unchecks every other checked row,
        // closes the list and opens the free-text popup. The answer from that popup sets the last
        // row's checked state.
        feedbackAdapter.setOnItemClickListener(new AsyncResult<Integer>() {
            @Override
            public void onComplete(Integer position) {
                // Click on the last one to enter an "other" cancel reason
                if(position == (feedbackAdapter.getCount() - 1)) {

                    Log.d(TAG, "Last item selected");

                    //de-select selected items

                    for (int i = 0; i < feedbackAdapter.getCount() - 1; i++ ) {

                        Log.d("FeedbackReservation", "feedbackadapter: " + feedbackAdapter.toString() + " index: " + i + " is checked? " + feedbackAdapter.getItem(i).isChecked());
                        if (feedbackAdapter.getItem(i).isChecked()) {
                            Log.d("FeedbackReservation", "checked option index: " + i);
                            feedbackAdapter.getItem(i).setChecked(false);
                        }
                    }

                    popup_feedback_listview.dismiss();

                    // other reason
                    twoButtonFeedbackEditTextPopup(new AsyncResult<Boolean>() {
                        @Override
                        public void onComplete(Boolean result) {
                            feedbackAdapter.getItem(position).setChecked(result);
                            feedbackAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        confirm_button.setText("Done");
        // "Done" collects the checked rows, excluding the last, free-text row. If at least one is
        // checked, they are logged as analytics and submitted with the booking id. The activity
        // finishes whether or not anything was selected.
        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //feedback remark based on the user's selection
                popup_feedback_listview.dismiss();
                feedbacks = new ArrayList<>();


                Log.d("FeedbackReservation", "feedback adapter count: " + feedbackAdapter.getCount());
                for (int i = 0; i < feedbackAdapter.getCount() - 1; i++ ) {

                    Log.d("FeedbackReservation", "feedbackadapter: " + feedbackAdapter.toString() + " index: " + i + " is checked? " + feedbackAdapter.getItem(i).isChecked());
                    if (feedbackAdapter.getItem(i).isChecked()) {
                        Log.d("FeedbackReservation", "checked option index: " + i);
                        feedbacks.add(feedbackAdapter.getItem(i).getFeedBackText());
                    }
                }
                //Track event of reviews on mixpanel
                if (feedbacks.size() > 0) {
                    String[] feedbackArray = new String[feedbacks.size()];
                    feedbacks.toArray(feedbackArray);
                    MixPanel.appendParameter("Feedback", feedbackArray);
                    MixPanel.addReservationAsProp(reservation);
                    MixPanel.track(ActivateReservationActivity.this, MixPanel.BasicEventName.CANCEL_RESERVATION_FEEDBACK);
                    user.submitFeedbackForReservationCancellation(null, reservation.getBookingId(), feedbacks);
                }

                finish();
            }
        });
    }

    /**
     * Shows a free-text reason popup. didUserInput receives true only when OK is pressed with
     * non-empty text, and false on Cancel. OK also submits the comment and closes the activity,
     * while Cancel returns to the option list.
     */
    public void twoButtonFeedbackEditTextPopup(final AsyncResult<Boolean> didUserInput){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_b2c_feedback_edittext, null);

        if(popup_feedback_editText == null){
            popup_feedback_editText = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        popup_feedback_editText.setTouchable(true);
        popup_feedback_editText.setFocusable(true);
        popup_feedback_editText.setOutsideTouchable(false);
        popup_feedback_editText.setContentView(layout);
        popup_feedback_editText.showAtLocation(layout, Gravity.CENTER, 0, 0);
        final EditText comment = (EditText) layout.findViewById(R.id.b2c_feedback_editText);
        Button okay_button = (Button) layout.findViewById(R.id.button1);
        okay_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.hideKeyboard(ActivateReservationActivity.this, layout);
                popup_feedback_editText.dismiss();

                // User Review submit to backEnd
                otherComment = comment.getText().toString();

                // The callback fires only for non-empty text. The comment is still submitted as a
                // one-item list even when empty, and the activity then finishes.
                if (otherComment.length() > 0) {
                    didUserInput.onComplete(true);
                }
                feedbacks = new ArrayList<>();
                feedbacks.add(otherComment);
                user.submitFeedbackForReservationCancellation(null, reservation.getBookingId(), feedbacks);
                finish();
            }
        });
        Button cancel_button = (Button) layout.findViewById(R.id.button2);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.hideKeyboard(ActivateReservationActivity.this, layout);
                popup_feedback_editText.dismiss();
                // Cancel reports false and rebuilds the list from the stored messages, so every
                // row starts unchecked again.
                didUserInput.onComplete(false);

                oneButtonFeedbackListViewPopup(messages);
            }
        });
    }

    public void showNavigationPopup(final AsyncResult<Result<Boolean>> buttonClickListenerWithCheckBoxResult){
        MixPanel.addReservationAsProp(reservation);
        MixPanel.track(this,MixPanel.BasicEventName.NAV_TO_ENTRANCE_POPUP);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup_layout = inflater.inflate(R.layout.popup_b2c_navigate_to_bay, null);
        TextView title = popup_layout.findViewById(R.id.title);
        TextView message = popup_layout.findViewById(R.id.message);
        final CheckBox checkbox = popup_layout.findViewById(R.id.checkbox_map_popup);
        final ImageView entranceImageView = popup_layout.findViewById(R.id.entrance_image_view);

        PhotoDatabaseHelper photoDatabaseHelper = PhotoDatabaseHelper.getInstance(this,"ParkeasyBayImages");
        // The entrance photo uses the same cache-then-download order as the bay photo. A cached
        // image is fit-centred, a downloaded one stretched with FIT_XY, and a failed download
        // shows the failure graphic.
        photoDatabaseHelper.readAsync(reservedLocation.getEntranceImageId(),new AsyncResult<Photo>() {
            @Override
            public void onComplete(Photo photo) {
                if(photo!=null){
                    entranceImageView.setImageBitmap(photo.getBitmap());
                    entranceImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }else{
                    user.getTicketManager().downloadEntranceImage(ActivateReservationActivity.this,reservation,new AsyncResult<Result<Photo>>() {
                        @Override
                        public void onComplete(Result<Photo> result) {
                            if(result.isSuccess()){
                                entranceImageView.setImageBitmap(result.getResult().getBitmap());
                                entranceImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            }else{
                                entranceImageView.setImageDrawable(getResources().getDrawable(R.drawable.download_failed_graphic));
                            }
                        }
                    });
                }
            }
        });

        final PopupWindow popup_info = new PopupWindow(popup_layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        popup_info.setTouchable(true);
        popup_info.setFocusable(true);
        popup_info.setOutsideTouchable(false);
        popup_info.setContentView(popup_layout);

        title.setText("Parking Entrance");
        Button button1 = popup_layout.findViewById(R.id.button1);
        button1.setText("Navigate me");

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Result<Boolean> result = new Result<>(true,checkbox.isChecked());
                buttonClickListenerWithCheckBoxResult.onComplete(result);
                popup_info.dismiss();

                MixPanel.addReservationAsProp(reservation);
                MixPanel.track(ActivateReservationActivity.this,MixPanel.BasicEventName.ACCEPT_NAV_TO_ENTRANCE);

            }
        });

        // The second button's label is rendered in red and underlined through TextStyling.
        TextStyling.StyledString styledString = styleColor("I know the way","red").styleUnderline();
        Button button2 = popup_layout.findViewById(R.id.button2);
        button2.setText(styledString.getSpanned());
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Result<Boolean> result = new Result<>(false,checkbox.isChecked());
                buttonClickListenerWithCheckBoxResult.onComplete(result);
                popup_info.dismiss();
                MixPanel.addReservationAsProp(reservation);
                MixPanel.track(ActivateReservationActivity.this,MixPanel.BasicEventName.REJECT_NAV_TO_ENTRANCE);

            }
        });

        // The popup is shown at once only if the inflated layout already has a window token.
        // Otherwise it is shown 200 ms later without checking again.
        if (popup_layout.getWindowToken()!=null) {
            popup_info.showAtLocation(popup_layout, Gravity.NO_GRAVITY, 0, 0);
        }else{
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    popup_info.showAtLocation(popup_layout, Gravity.NO_GRAVITY, 0, 0);
                }
            },200);
        }
    }

    /**
     * Fills an indoor info popup with the floor, zone and pillar from the location detail plus the
     * bay id. The dismiss text closes it. Showing is posted to the layout; if there is still no
     * window token, it is retried once after 200 ms and silently skipped if the token is still
     * missing.
     */
    private void indoorInfoPopup(Reservation reservation) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup_layout = inflater.inflate(R.layout.popup_indoor_info, null);

        TextView floorView = popup_layout.findViewById(R.id.floor);
        TextView zoneView = popup_layout.findViewById(R.id.zone);
        TextView pillarView = popup_layout.findViewById(R.id.pillar);
        TextView bayView = popup_layout.findViewById(R.id.bay);
        TextView dismiss = popup_layout.findViewById(R.id.dismiss);

        floorView.setText(reservation.getLocation().getLocationDetail().getLevel());
        zoneView.setText(reservation.getLocation().getLocationDetail().getZone());
        pillarView.setText(reservation.getLocation().getLocationDetail().getPillar());
        bayView.setText(reservation.getLocation().getBayId());

        final PopupWindow popup_info = new PopupWindow(popup_layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        popup_info.setTouchable(true);
        popup_info.setFocusable(true);
        popup_info.setOutsideTouchable(false);
        popup_info.setContentView(popup_layout);

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup_info.dismiss();
            }
        });

        // The fade-in-shrink animation is started before the popup is shown, matching the success
        // popup's entrance.
        popup_layout.startAnimation(AnimationUtils.loadAnimation(this,R.anim.fade_in_shrink));

        popup_layout.post(new Runnable() {
            @Override
            public void run() {
                if (popup_layout.getWindowToken()!=null) {
                    popup_info.showAtLocation(popup_layout, Gravity.NO_GRAVITY, 0, 0);
                }else{
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (popup_layout.getWindowToken()!=null) {
                                popup_info.showAtLocation(popup_layout, Gravity.NO_GRAVITY, 0, 0);
                            }
                        }
                    },200);
                }
            }
        });

    }
}
