/*
 * Runs the parking reservation screen. The user narrows a cached list of areas to one zone, sees
 * its live bay count, opening hours and price, and reserves by holding a button for one second.
 * The selection passes through three views: the area list, the zone list inside one area, and the
 * zone details. The area and zone back buttons and onBackPressed step back through them. Choosing
 * a zone stores it in SharedPref and makes this fragment the listener for three monitors from the
 * Firebase console object; their callbacks update the shared fields totalAvailableBay,
 * operatingState and lastWrittenPrice, which decide whether the reserve button is live. The
 * per-user managers that reservation and notification calls need are filled by setupUserApi, which
 * the sign-in listener runs.
 */
package com.telvono.parkeasy_android.fragments;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.telvono.parkeasy_android.ActivateReservationActivity;
import com.telvono.parkeasy_android.MallImageGalleryActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.ShowMapActivity;
import com.telvono.parkeasy_android.SignIn;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthenticationChangeListener;
import com.telvono.parkeasy_android.custom_activities.FragmentActivity;
import com.telvono.parkeasy_android.custom_activities.ParkeasyApplication;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification.ParkeasyNotification;
import com.telvono.parkeasy_android.custom_view.AutoResizeTextView;
import com.telvono.parkeasy_android.custom_view.LongClickButton;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.custom_view.PriceListAdapter;
import com.telvono.parkeasy_android.custom_view.expandable_box.ExpandableInfoBox;
import com.telvono.parkeasy_android.custom_view.mall_picker_custom_list_view.LocationPickerAdapter;
import com.telvono.parkeasy_android.custom_view.mall_picker_custom_list_view.LocationPickerCell;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.debug.Mode;
import com.telvono.parkeasy_android.entities.Area;
import com.telvono.parkeasy_android.entities.Charges;
import com.telvono.parkeasy_android.entities.Photo;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.entities.Zone;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.fcm.BayAvailabilityFcmListener;
import com.telvono.parkeasy_android.fcm.ParkeasyFCM;
import com.telvono.parkeasy_android.firebase_database.ParkeasyUserFirebaseConsole;
import com.telvono.parkeasy_android.firebase_database.async_result.ChargesObserver;
import com.telvono.parkeasy_android.firebase_database.async_result.OperationStateObserver;
import com.telvono.parkeasy_android.fragments.wrapper.NavigationDrawerFragment;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.LocationHelper;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.helpers.database.helper.ForegroundDatabase;
import com.telvono.parkeasy_android.helpers.database.helper.PhotoDatabaseHelper;
import com.telvono.parkeasy_android.helpers.zone_data.ZoneDataManager;
import com.telvono.parkeasy_android.managers.B2cApi;
import com.telvono.parkeasy_android.managers.TicketApi;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.utils.Converter;
import com.telvono.parkeasy_android.utils.Regex;
import com.telvono.parkeasy_android.utils.TextStyling;

import java.util.ArrayList;
import java.util.List;

/**
 * The class implements the three listener interfaces itself, so one instance is passed to every
 * monitor call. It receives bay counts through onDataChange and onCancelled, opening-hour changes
 * through onOperatingStateChange, and price changes through onPriceChange for each zone it was
 * registered for.
 */
public class LandingB2CFragment extends NavigationDrawerFragment implements ValueEventListener, OperationStateObserver, ChargesObserver{
    private static final String TAG = "B2cLandingFragment";
    /**
     * Built in onViewCreated around the reserve relative layout. This is the live reserve control,
     * shown in place of grayOutConfirmReservationButton when reserving is allowed; the enable and
     * disable helpers always switch the two together.
     */
    LongClickButton confirmReservationLongClickButton;
    LinearLayout iconLabelLinearLayout;
    TextView iconLabelTextView;
    TextView availableBayNumber;
    Button selectedAreaBackButton;
    LinearLayout zoneInfoLayout;
    LinearLayout selectedLocationLinearLayout;
    LinearLayout selectedAreaBackButtonLinearLayout;
    AutoResizeTextView selectedLocationTextView;
    TextView selectedLocationDescriptionTextView1;
    TextView selectedLocationDescriptionTextView2;
    LinearLayout locationSelectingContentLinearLayout;
    LinearLayout selectingLocationLinearLayout;
    View confirmReservationContentView;
    View availableBayNumberLayoutExpansion;
    LinearLayout availableBayNumberContentLayout;
    LinearLayout availableBayNumberLayout;
    LinearLayout locationPickerLinearLayout;
    LinearLayout expandableLocationSelectingLinearLayout;
    RelativeLayout confirmReservationRelativeLayout;
    LinearLayout grayOutConfirmReservationButton;
    TextView grayOutConfirmReservationTextView;
    Button selectedZoneBackButton;
    FrameLayout watermarkBackgroundImageFrameLayout;
    ParkeasyUserFirebaseConsole firebaseConsole;
    ListView areaSelectingListView;
    ListView zoneSelectingListView;
    TextView reservationFeeTextView;
    TextView grayOutReservationFeeTextView;
    TextView locationPickerTitleTextView;
    LinearLayout getNotifyLinearLayout;
    LinearLayout getNotifyContentLinearLayout;
    CheckBox getNotifyCheckbox;
    LinearLayout expandableInfoLayout;
    ExpandableInfoBox expandableInfoBox;
    ImageView watermarkBackgroundImage,magnifierIcon,infoIcon,locationImage;
    ImageView showMapButton;
    /**
     * Screen Y of the location picker, taken once after its first layout and used as its pivot Y;
     * it stays 0 until that layout pass runs.
     */
    int mallSelectingLayoutPivotPoint = 0;

    /**
     * The zone whose details are on screen. It is set by a zone-row click and cleared to null by
     * each area-list rebuild. onDataChange stops after updating the count text when it is null,
     * the short-press analytics skip it, and onFragmentResume restarts the monitors only when it
     * is set.
     */
    Zone selectedZone;
    /**
     * The area whose zones are listed. The zone back button and onBackPressed rebuild that area's
     * zone list from it, and the area back button compares its name with the title.
     */
    Area selectedArea;
    /**
     * Set to true whenever a list view hides a visible notify row, as a record that the row was
     * showing before the list opened.
     */
    private boolean recoverSubscribeNotificationLayout = false;



    /**
     * The charges last drawn into the pricing box. It is null until the first onPriceChange. It is
     * compared with new charges to skip an identical redraw, and it is attached as properties to
     * most analytics events on this page.
     */
    private Charges lastWrittenCharges = null;
    /**
     * Reservation price from the latest charges, and -1 until any arrive. It is sent with
     * makeReservation and written again as the pending transaction cost in onFragmentResume.
     */
    private int lastWrittenPrice = -1;
    /**
     * user, userManager's product and the two managers below are filled only by setupUserApi for a
     * signed-in session. The code that uses them runs behind an isLoggedIn check.
     */
    User user;
    UserManager userManager;
    AuthManager authManager;
    AuthenticationChangeListener authChangeListener;
    B2cApi.B2cClientManager b2cClientManager;
    TicketApi.TicketManager ticketManager;
    SearchView locationSearchView;
    Button filterButton;
    /**
     * Latest bay count from onDataChange, and -1 until the first count arrives. With -1,
     * onOperatingStateChange takes its non-zero branch and enables reserving, while the bay > 0
     * test in onZoneSelected keeps the gray button.
     */
    int totalAvailableBay = -1;
    /**
     * Holds the closing message while the zone reports closed; an open report clears it to null.
     * It is pushed again on resume and dismissed on pause, and while it is set onDataChange does
     * not bring the notify row up.
     */
    private String notInOperationMessage;
    /**
     * Stays false until the first opening-hours callback, so the reserve button is gray until the
     * zone has reported itself open.
     */
    private boolean operatingState = false;

    /**
     * The last visibility passed to visibilityChangeListener. Null means nothing has been reported
     * yet.
     */
    private Boolean historyVisibility;
    private AsyncResult<Boolean> visibilityChangeListener;


    public LandingB2CFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout. Every view is looked up later in onViewCreated.
        View rootView = inflater.inflate(R.layout.fragment_request_parking, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are found through the container activity rather than through the view argument, so
        // each id must resolve in the activity's current hierarchy. findViewById returns the first
        // match it finds.
        confirmReservationRelativeLayout = getContainerActivity().findViewById(R.id.long_click_relative_layout);
        confirmReservationLongClickButton = new LongClickButton(getContainerActivity(), confirmReservationRelativeLayout);
        // The long-click wrapper takes over the relative layout and inflates the button content
        // into it; the returned view is that inflated content.
        confirmReservationContentView = confirmReservationLongClickButton.setLayout(R.layout.confirm_reservation_button_linear_layout);
        grayOutConfirmReservationButton = getContainerActivity().findViewById(R.id.b2c_gray_out_button);
        grayOutConfirmReservationTextView = getContainerActivity().findViewById(R.id.reserve_button_textview);
        availableBayNumberLayout = getContainerActivity().findViewById(R.id.available_bay_number_linear_layout);
        availableBayNumberLayoutExpansion = getContainerActivity().findViewById(R.id.available_bay_number_content_linear_layout_expansion);
        availableBayNumber = getContainerActivity().findViewById(R.id.available_bay_number_textview);
        availableBayNumberContentLayout = getContainerActivity().findViewById(R.id.available_bay_number_content_linear_layout);
        locationPickerLinearLayout = getContainerActivity().findViewById(R.id.b2c_mall_selector);
        expandableLocationSelectingLinearLayout = getContainerActivity().findViewById(R.id.expandable_b2c_selecting_location);
        locationSelectingContentLinearLayout = getContainerActivity().findViewById(R.id.b2c_selecting_zone_layout_content);
        selectedAreaBackButton = getContainerActivity().findViewById(R.id.selected_area_back_button);
        selectedZoneBackButton = getContainerActivity().findViewById(R.id.selected_zone_back_button);
        locationPickerTitleTextView = getContainerActivity().findViewById(R.id.location_picker_textview);
        areaSelectingListView = getContainerActivity().findViewById(R.id.b2c_selecting_zone_list_view);
        // Same id as the line above, so zoneSelectingListView and areaSelectingListView are one
        // ListView. Showing zones replaces the area rows in place, and the last adapter set is the
        // one on screen.
        zoneSelectingListView = getContainerActivity().findViewById(R.id.b2c_selecting_zone_list_view);
        selectedLocationTextView = getContainerActivity().findViewById(R.id.b2c_select_mall_text);
        selectedLocationDescriptionTextView1 = getContainerActivity().findViewById(R.id.b2c_entrance_text);
        selectedLocationDescriptionTextView2 = getContainerActivity().findViewById(R.id.location_description_textview);
        selectingLocationLinearLayout = getContainerActivity().findViewById(R.id.b2c_select_mall1);
        selectedLocationLinearLayout = getContainerActivity().findViewById(R.id.b2c_select_mall2);
        zoneInfoLayout = getContainerActivity().findViewById(R.id.location_description_layout);
        locationImage = getContainerActivity().findViewById(R.id.location_photo);
        magnifierIcon = getContainerActivity().findViewById(R.id.magnifier_icon);
        infoIcon = getContainerActivity().findViewById(R.id.extra_info_icon);
        selectedAreaBackButtonLinearLayout = getContainerActivity().findViewById(R.id.selected_area_back_button_layout1);
        // Both singletons are needed before any callback fires. The user manager turns an auth
        // session into a User, and the console gives access to the monitoring API.
        userManager = UserManager.getInstance(getContainerActivity());
        firebaseConsole = ParkeasyUserFirebaseConsole.getInstance(getContainerActivity());
        watermarkBackgroundImage = getContainerActivity().findViewById(R.id.b2c_main_mall_image);
        watermarkBackgroundImageFrameLayout = getContainerActivity().findViewById(R.id.mallImageFrameLayout);
        getNotifyLinearLayout = getContainerActivity().findViewById(R.id.b2c_get_notify_layout);
        getNotifyContentLinearLayout = getContainerActivity().findViewById(R.id.b2c_get_notify_inner_layout);
        getNotifyCheckbox = getContainerActivity().findViewById(R.id.b2c_get_notify_checkbox);
        // The checkbox only mirrors the subscription state. With clicking turned off, its value
        // changes only through the setChecked calls in this class, driven by taps on the whole
        // notify row.
        getNotifyCheckbox.setClickable(false);
        iconLabelLinearLayout = getContainerActivity().findViewById(R.id.icon_label_layout);
        iconLabelTextView = getContainerActivity().findViewById(R.id.icon_label_text_view);
        filterButton = getContainerActivity().findViewById(R.id.filter_button);
        locationSearchView = getContainerActivity().findViewById(R.id.locationNameSearchView);
        // The search field is expanded so its text box shows, and focus is then cleared so it
        // starts unfocused.
        locationSearchView.setIconified(false);
        locationSearchView.setQueryHint("Search here");
        locationSearchView.clearFocus();
        locationSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke rebuilds the area list from the cached data and resets any
                // selected area or zone. An empty string matches every area, because every name
                // starts with the empty string.
                inflateAreaListWithSearchText(newText);
                // Returning false leaves SearchView's own handling of the text change in place.
                return false;
            }
        });
        locationSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // Check focus state
                if (focused) locationSearchView.setIconified(false);
                // When focus leaves an empty field it collapses back to its icon. With text
                // present it stays expanded, so the active filter stays visible.
                if (!focused) {
                    if (locationSearchView.getQuery().toString().length() < 1) {
                        locationSearchView.setIconified(true);
                    }
                    locationSearchView.clearFocus();
                }
            }
        });
        Drawable drawable = getContainerActivity().getResources().getDrawable(R.drawable.ev_charging_icon);
        // The icon is scaled to the label's line height and keeps its aspect ratio, using integer
        // arithmetic. For example, a 48×32 drawable with a 40 px line height gives bounds 40*48/32
        // = 60 px wide and 40 px tall.
        drawable.setBounds(0, 0, (int)(iconLabelTextView.getLineHeight() * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight()), iconLabelTextView.getLineHeight());
        iconLabelTextView.setCompoundDrawables(drawable, null, null, null);

        //Onclick listener for take me here button
        showMapButton = getContainerActivity().findViewById(R.id.show_map_logo);
        showMapButton.setVisibility(View.VISIBLE);
        // Opens ShowMapActivity with no extras, using the context of the view passed to
        // onViewCreated.
        showMapButton.setOnClickListener(v -> {
            Intent intent = new Intent(view.getContext(), ShowMapActivity.class);
            this.startActivity(intent);
        });
        expandableInfoLayout = getContainerActivity().findViewById(R.id.expandable_info_box);
        // The pricing box starts hidden and collapsed. onPriceChange makes it visible once the
        // first charges arrive, and the list views hide it again.
        expandableInfoBox = new ExpandableInfoBox(getContainerActivity(), expandableInfoLayout);
        expandableInfoBox.setVisibility(View.INVISIBLE);
        expandableInfoBox.collapse();
        expandableInfoBox.setOnStateChangeListener(new ExpandableInfoBox.OnStateChangeListener() {
            @Override
            public void onStateChange(int newState) {
                // Only state 0 of the box is tracked as the surge-pricing event; other states are
                // ignored.
                if (newState == 0) {
                    MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.SURGE_PRICING_INFO);
                }
            }
        });
        ViewTreeObserver vto1 = expandableLocationSelectingLinearLayout.getViewTreeObserver();
        // Registered before the picker has been laid out, so its on-screen position can be read
        // after the first layout pass.
        vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                           @Override
                                           public void onGlobalLayout() {
                                               // The listener removes itself on its first call, so
                                               // the pivot is measured only once. Versions below
                                               // Jelly Bean need the older method name.
                                               if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                                   expandableLocationSelectingLinearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                               } else {
                                                   expandableLocationSelectingLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                               }
                                               int[] location1 = new int[2];
                                               expandableLocationSelectingLinearLayout.getLocationOnScreen(location1);
                                               // The picker's top edge in screen pixels becomes its
                                               // pivot Y. For example, a picker starting 300 px
                                               // down the screen gets pivot Y 300.
                                               mallSelectingLayoutPivotPoint = location1[1];
                                               expandableLocationSelectingLinearLayout.setPivotY(mallSelectingLayoutPivotPoint);
                                           }
                                       }
        );

        // onLongClicked fires only after a hold of 1000 ms. Shorter holds reach just the
        // monitorLongClickBehavior callback below.
        confirmReservationLongClickButton.setOnLongClickListener(1000, new LongClickButton.OnLongClickListener() {
            @Override
            public void onLongClicked() {
                if (authManager.isLoggedIn()) {
                    // The zone reserved is the one stored in SharedPref by onZoneSelected, not the
                    // selectedZone field. It is therefore the last zone whose details were opened.
                    Zone zone = SharedPref.getB2cLocation(getContainerActivity());

                    // The progress dialog stays up until the reservation callback dismisses it,
                    // whatever the result.
                    ParkeasyProgressDialog.show(getContainerActivity(), "Making reservation...");
                    MixPanel.addParameter("MallId", zone.getLocationId());
                    MixPanel.addParameter("AvailableBay", availableBayNumber.getText().toString());
                    MixPanel.addParameter("SubscriptionStatus", String.valueOf(SharedPref.getSubscriptionState(getContainerActivity(), zone.getLocationId())));
                    MixPanel.addParameter("SubscriptionTimeStamp", String.valueOf(SharedPref.getSubscriptionTime(getContainerActivity(), zone.getLocationId())));
                    MixPanel.addParameter("LocationAccessStatus", "LocationStatus");
                    MixPanel.addChargesAsProps(lastWrittenCharges);
                    MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.RESERVE_BUTTON_LONG_CLICK);


                    // The price last delivered by the charges monitor goes with the request. If no
                    // charges have arrived yet, the value sent is still -1.
                    b2cClientManager.makeReservation(zone, lastWrittenPrice, new AsyncResult<Result<ForegroundDatabase<Reservation>>>() {
                        @Override
                        public void onComplete(Result<ForegroundDatabase<Reservation>> result) {
                            ParkeasyProgressDialog.dismiss();



                            if (result.isSuccess()) {
                                MixPanel.increment(getContainerActivity(), "TotalSuccessfulReservation");
                                // On success the returned reservation database replaces the stored
                                // one, and the credit balance is synced again.
                                ForegroundDatabase<Reservation> foregroundDatabase = result.getResult();


                                ticketManager.overwriteReservationDatabase(getContainerActivity(), foregroundDatabase);
                                user.getCreditBalanceManager().syncCreditBalance();//sync the credit balance
                                // Element 0 of the returned database is taken as the new
                                // reservation. It is passed to ActivateReservationActivity when
                                // the success popup's button is pressed.
                                Reservation newReservation = foregroundDatabase.get(0);
                                reservationSuccessPopup(() -> {
                                    Intent intent = new Intent(getActivity(), ActivateReservationActivity.class);
                                    intent.putExtra("Reservation", newReservation);
                                    LandingB2CFragment.this.startActivity(intent);
                                });
                            } else {
                                // The error code picks the reply. r3 offers bay notifications, u1
                                // and u3 offer to add credit with the server's text, and r8
                                // restarts the charges monitor. Any other code shows the server's
                                // message and logs a reservation failure with that code.
                                if (result.getErrorCode().equals("r3")) {//no bay avaliable, display subscription notif option
                                    Spanned spannedMessage = TextStyling.styleUnderline("No thanks").getSpanned();
                                    Popup.twoButtonPopupWithDrawableGraphic(getContainerActivity(), "Oh no!", "Someone snagged the last available bay :(\n\nWould you like to be notified when a bay frees up?", R.drawable.oh_no_face, "Yes please!", spannedMessage, new Popup.ButtonClickListener2() {
                                        @Override
                                        public void onButton1Clicked() {
                                            MixPanel.addParameter("MallId", zone.getLocationId());
                                            MixPanel.addChargesAsProps(lastWrittenCharges);
                                            MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.ACCEPT_NOTIFICATION);
                                            // Subscribes only when the row is not already ticked.
                                            // The box is ticked before the request and unticked
                                            // again if the request fails, and the toast asks the
                                            // user to retry from the box.
                                            if (!getNotifyCheckbox.isChecked()) {
                                                getNotifyCheckbox.setChecked(true);
                                                Zone b2cLocation = SharedPref.getB2cLocation(getContainerActivity());
                                                user.getB2cClientManager().subscribeBayAvNotification(b2cLocation, new AsyncResult<Result<String>>() {
                                                    @Override
                                                    public void onComplete(Result<String> result) {

                                                        if (result.isSuccess()) {
                                                            ParkeasyNotification.getManager().push("Subscription done", R.color.parkeasyBgyellow, 2000);
                                                            // The subscribed state is stored per location id,
                                                            // and onDataChange reads it back to keep the notify
                                                            // row showing and ticked.
                                                            SharedPref.storeSubcriptionState(getContainerActivity(), b2cLocation.getLocationId(), true);
                                                        } else {
                                                            if (getNotifyCheckbox.isChecked()) {
                                                                getNotifyCheckbox.setChecked(false);
                                                            }
                                                            Toast.makeText(getContainerActivity(), "Subscription failed, kindly check the box to retry.", Toast.LENGTH_SHORT).show();
                                                        }

                                                    }
                                                });
                                            }

                                        }

                                        @Override
                                        public void onButton2Clicked() {
                                            MixPanel.addParameter("MallId", zone.getLocationId());
                                            MixPanel.addChargesAsProps(lastWrittenCharges);
                                            MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.REFUSE_NOTIFICATION);
                                        }
                                    });

                                } else if (result.getErrorCode().equals("u1")) {
                                    String error = result.getError();
                                    Spanned spannedMessage = TextStyling.styleUnderline("No thanks").getSpanned();
                                    Popup.twoButtonPopupWithDrawableGraphic(getContainerActivity(), "Oh no!", error , R.drawable.low_credit_sweat_face, "Add credits now!",spannedMessage,new Popup.ButtonClickListener2() {
                                        @Override
                                        public void onButton1Clicked() {
                                            // Switches the container to the fragment registered
                                            // under "Add Credit". The second button just lets the
                                            // popup close.
                                            getContainerActivity().getFragmentHandler().showFragment("Add Credit");
                                        }

                                        @Override
                                        public void onButton2Clicked() {

                                        }
                                    });
                                }  else if (result.getErrorCode().equals("u3")) {
                                    String error = result.getError();
                                    Spanned spannedMessage = TextStyling.styleUnderline("No thanks").getSpanned();
                                    Popup.twoButtonPopupWithDrawableGraphic(getContainerActivity(), "Oh no!", error , R.drawable.low_credit_sweat_face, "Add credits now!",spannedMessage,new Popup.ButtonClickListener2() {
                                        @Override
                                        public void onButton1Clicked() {
                                            // Same handling as u1: the server's error text is
                                            // shown with an offer to open the Add Credit page.
                                            getContainerActivity().getFragmentHandler().showFragment("Add Credit");
                                        }

                                        @Override
                                        public void onButton2Clicked() {

                                        }
                                    });
                                }  else if (result.getErrorCode().equals("r8")) {

                                    // Restarts the charges monitor for this zone, so a fresh
                                    // onPriceChange refreshes lastWrittenCharges and
                                    // lastWrittenPrice before the user tries again.
                                    firebaseConsole.getB2cApi().monitorCharges(zone.getLocationId(), LandingB2CFragment.this);

                                    Popup.oneButtonPopup(getContainerActivity(), "Unable to make reservation", "Price changed! Your data could be outdated due to bad internet connection", "Ok, got it");
                                }else {
                                    Popup.oneButtonPopup(getContainerActivity(), "Oh No!", result.getError(), "Ok, got it");
                                    MixPanel.track(getContainerActivity(), ErrorCode.ErrorEvent.RESERVATION_FAILED, result.getErrorCode());
                                }
                            }


                        }
                    });
                } else {
                    // Signed-out users get a sign-in notice, and no request is made.
                    ParkeasyNotification.getManager().push("Please sign in", R.color.parkeasyBgyellow, 2000);
                }
            }

            @Override
            public void onClicked() {

            }
        });

        // Receives the hold time of every press. Only holds under 1000 ms are logged, as short
        // clicks. Nothing is logged while no zone is selected, because the event needs the zone's
        // id.
        confirmReservationLongClickButton.monitorLongClickBehavior(timeInMilliSec -> {
            if(selectedZone == null) return;

            if (timeInMilliSec < 1000) {
                MixPanel.addParameter("MallId", selectedZone.getLocationId());
                MixPanel.addParameter("HoldDuration", String.valueOf(timeInMilliSec));
                MixPanel.addChargesAsProps(lastWrittenCharges);
                MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.RESERVE_BUTTON_SHORT_CLICK);
            }
        });
        selectedAreaBackButton.setOnClickListener(v -> {

            // Acts only when the title shows the selected area's name, which is the case while its
            // zone list is open. It returns to the area list, filtered by the stored country when
            // one has been chosen.
            if (locationPickerTitleTextView.getText().equals(selectedArea.getName())) {
                if(SharedPref.getFilteredCountry(getContainerActivity())!=null){
                    inflateLocationListWithFilteredCountry(SharedPref.getFilteredCountry(getContainerActivity()));
                }else{
                    inflateAreaList();
                }


            }
        });

        selectedZoneBackButton.setOnClickListener(v -> {

            // Steps back from zone details to the zone list of selectedArea. The selected zone
            // field is left as it is.
            inflateZoneList(selectedArea);
        });

        getNotifyLinearLayout.setOnClickListener(v -> {

            // The row toggles bay notifications for the zone stored in SharedPref. The checkbox is
            // flipped before the server call and flipped back if the call fails, so it shows the
            // intended state while the progress dialog is up.
            Zone zone = SharedPref.getB2cLocation(getContainerActivity());

            // Signed-out taps only show a notice, and the checkbox is not touched.
            if(!authManager.isLoggedIn()){
                ParkeasyNotification.getManager().push("Please sign in", R.color.parkeasyBgyellow, 3000);
            }
            else if (!getNotifyCheckbox.isChecked()) {

                getNotifyCheckbox.setChecked(!getNotifyCheckbox.isChecked());



                ParkeasyProgressDialog.show(getContainerActivity(), "Contacting server...");
                user.getB2cClientManager().subscribeBayAvNotification(zone, new AsyncResult<Result<String>>() {
                    @Override
                    public void onComplete(Result<String> result) {

                        ParkeasyProgressDialog.dismiss();

                        if (result.isSuccess()) {

                            ParkeasyNotification.getManager().push("Subscription done", R.color.parkeasyBgyellow, 2000);

                            SharedPref.storeSubcriptionState(getContainerActivity(), zone.getLocationId(), true);
                            // On a successful subscribe, an FCM listener is installed that hides
                            // the notify row when the server reports the subscription as expired.
                            ParkeasyFCM.setBayAvailabilityFcmListener(new BayAvailabilityFcmListener() {
                                @Override
                                public void onSubscriptionExpired(String message) {
                                    hideSubscribeNotificationButton();
                                }
                            });
                            MixPanel.addParameter("MallId", zone.getLocationId());
                            MixPanel.addChargesAsProps(lastWrittenCharges);
                            MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.SUBSCRIBE_NOTIFICATION);

                        } else {

                            ParkeasyNotification.getManager().push("Subscription failed", R.color.parkeasyBgyellow, 2000);
                            getNotifyCheckbox.setChecked(!getNotifyCheckbox.isChecked());
                            MixPanel.track(getContainerActivity(), ErrorCode.ErrorEvent.SUBSCRIBE_FAILED, result.getErrorCode());
                        }

                    }
                });
            } else {
                getNotifyCheckbox.setChecked(!getNotifyCheckbox.isChecked());



                ParkeasyProgressDialog.show(getContainerActivity(), "Contacting server...");
                user.getB2cClientManager().unsubscribeBayAvNotification(zone, new AsyncResult<Result<String>>() {
                    @Override
                    public void onComplete(Result<String> result) {

                        ParkeasyProgressDialog.dismiss();


                            if (result.isSuccess()) {
                                ParkeasyNotification.getManager().push("Unsubscription done", R.color.parkeasyBgyellow, 2000);
                                // Unsubscribing clears the per-location state and the
                                // SubscriptionId analytics super property.
                                SharedPref.removeSubcriptionState(getContainerActivity(), zone.getLocationId());
                                MixPanel.superProperties(getContainerActivity(), "SubscriptionId", null);
                                // After unsubscribing, the row stays visible while the shown count
                                // is "0", because zero bays is the other reason the row is
                                // offered.
                                if(!availableBayNumber.getText().toString().equals("0")) {
                                    hideSubscribeNotificationButton();
                                }
                                MixPanel.addParameter("MallId", zone.getLocationId());
                                MixPanel.addChargesAsProps(lastWrittenCharges);
                                MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.UNSUBSCRIBE_NOTIFICATION);

                            } else {
                                ParkeasyNotification.getManager().push("Subscription failed", R.color.parkeasyBgyellow, 2000);

                                // A failed unsubscribe flips the box back to ticked, matching the
                                // subscription that is still stored.
                                getNotifyCheckbox.setChecked(!getNotifyCheckbox.isChecked());

                                MixPanel.track(getContainerActivity(), ErrorCode.ErrorEvent.UNSUBSCRIBE_FAILED, result.getErrorCode());
                            }


                    }
                });
            }

        });

        // The listener instance is kept in authChangeListener so the same object can be removed
        // later. Each sign-in change runs setupUserApi with the result's success flag.
        authManager = AuthManagerImpl.getInstance(getContainerActivity());
        authManager.addAuthChangeListener(authChangeListener = result -> {
            Log.d(TAG, "auth change listener");
            setupUserApi(result.isSuccess());
        });

        // Start-up order: onZoneSelecting shows the location list through one of its two branches,
        // and displayChooseALocationView then resets the header and hides every zone-specific
        // control.
        onZoneSelecting();
        displayChooseALocationView();

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the country filter. The chosen country is stored and used for every later
                // list rebuild.
                filterCountryPopup();
            }
        });


    }

    /**
     * Steps back one level. It goes from the zone list to the area list, or from zone details to
     * the zone list; at the top it closes the drawer or asks before exiting. The current level is
     * read from which back button is visible, and the display methods and onZoneSelected set that.
     */
    @Override
    public void onBackPressed() {
        if(selectedAreaBackButton.getVisibility()==View.VISIBLE) {
            if(SharedPref.getFilteredCountry(getContainerActivity())!=null){
                inflateLocationListWithFilteredCountry(SharedPref.getFilteredCountry(getContainerActivity()));
            }else{
                inflateAreaList();
            }
        }else if(selectedZoneBackButton.getVisibility()==View.VISIBLE){
            inflateZoneList(selectedArea);
        }else {
            DrawerLayout drawer = getContainerActivity().findViewById(R.id.drawer_layout);

            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                LayoutInflater inflater = (LayoutInflater) getContainerActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The exit confirmation reuses the generic two-button popup layout at full screen
                // size and replaces its title, message and button labels.
                View popupView = inflater.inflate(R.layout.popup_two_button, null);

                // create the popup window
                int width = LinearLayout.LayoutParams.MATCH_PARENT;
                int height = LinearLayout.LayoutParams.MATCH_PARENT;
                final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

                popupWindow.setTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.setContentView(popupView);
                // show the popup window
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                TextView title = popupView.findViewById(R.id.title);
                TextView message = popupView.findViewById(R.id.message);

                title.setText("Exit");
                message.setText("Are you sure?");

                Button button1 = popupView.findViewById(R.id.button1);
                button1.setText("Yes");
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // "Yes" finishes the activity, dismisses the popup and then calls the
                        // application's onTerminate directly.
                        getContainerActivity().finish();

                        popupWindow.dismiss();

                        getContainerActivity().getApplication().onTerminate();




                    }
                });

                Button button2 = popupView.findViewById(R.id.button2);
                button2.setText("No");
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });

            }

        }
    }


    /**
     * Top level of the picker: search visible, both back buttons hidden, title hidden. The bay
     * count, pricing box, notify row and both reserve buttons are hidden as well.
     */
    private void displayChooseALocationView(){
        selectedAreaBackButtonLinearLayout.setVisibility(View.GONE);
        iconLabelLinearLayout.setVisibility(View.VISIBLE);
        locationSearchView.setVisibility(View.VISIBLE);
        selectedZoneBackButton.setVisibility(View.INVISIBLE);
        selectedAreaBackButton.setVisibility(View.INVISIBLE);
        locationPickerTitleTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        locationPickerTitleTextView.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) locationPickerTitleTextView.getLayoutParams();
        // The title gets a 16 dp right margin at this level, while displayAreaSelectedView gives
        // it 49 dp.
        marginLayoutParams.rightMargin = Converter.convertDpToPixel(getContainerActivity().getResources(), 16);
        locationPickerTitleTextView.requestLayout();
        hideAvailableBayNumberLayout();
        expandableInfoBox.setVisibility(View.INVISIBLE);
        // A visible notify row is hidden, and recoverSubscribeNotificationLayout records that it
        // was showing.
        if (getNotifyLinearLayout.getVisibility() == View.VISIBLE) {
            recoverSubscribeNotificationLayout = true;
            hideSubscribeNotificationButton();
        }
        confirmReservationRelativeLayout.setVisibility(View.INVISIBLE);
        grayOutConfirmReservationButton.setVisibility(View.INVISIBLE);
        // Swaps the selected-location panel back to the selecting panel. Nothing changes when the
        // selecting panel is already showing.
        if(selectedLocationLinearLayout.getVisibility() == View.VISIBLE){
            selectedLocationLinearLayout.setVisibility(View.GONE);
            selectingLocationLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zone-list level: the search is hidden, the area back button is shown, and the centred title
     * shows TitleName. Zone info, the watermark image, the bay count, the pricing box, both
     * reserve buttons and the notify row are hidden.
     */
    private void displayAreaSelectedView(String TitleName){
        selectedAreaBackButtonLinearLayout.setVisibility(View.VISIBLE);
        iconLabelLinearLayout.setVisibility(View.VISIBLE);
        locationSearchView.setVisibility(View.GONE);
        selectedAreaBackButton.setVisibility(View.VISIBLE);
        selectedZoneBackButton.setVisibility(View.INVISIBLE);
        locationPickerTitleTextView.setVisibility(View.VISIBLE);
        locationPickerTitleTextView.setText(TitleName);
        locationPickerTitleTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) locationPickerTitleTextView.getLayoutParams();
        marginLayoutParams.rightMargin = Converter.convertDpToPixel(getContainerActivity().getResources(), 49);
        locationPickerTitleTextView.requestLayout();
        if(selectedLocationLinearLayout.getVisibility() == View.VISIBLE){
            selectedLocationLinearLayout.setVisibility(View.GONE);
            selectingLocationLinearLayout.setVisibility(View.VISIBLE);
        }
        hideAvailableBayNumberLayout();
        // Zone info and the watermark are hidden here; onZoneSelected shows them again 750 ms
        // after a zone is chosen.
        zoneInfoLayout.setVisibility(View.INVISIBLE);
        watermarkBackgroundImage.setVisibility(View.INVISIBLE);
        confirmReservationRelativeLayout.setVisibility(View.INVISIBLE);
        grayOutConfirmReservationButton.setVisibility(View.INVISIBLE);
        expandableInfoBox.setVisibility(View.INVISIBLE);
        if (getNotifyLinearLayout.getVisibility() == View.VISIBLE) {
            recoverSubscribeNotificationLayout = true;
            hideSubscribeNotificationButton();
        }
    }

    /**
     * The sign-in listener added in onViewCreated holds this page, so it goes with the view.
     */
    @Override
    public void onDestroyView() {
        if (authManager != null) authManager.removeAuthChangeListener(authChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A referral code stored but not yet claimed is reported to analytics on every resume. The
        // claim popup follows each time, until a claim clears the code.
        String unclaimedReferralCode = SharedPref.getUnclaimedReferralCode(ParkeasyApplication.getContext());
        if (unclaimedReferralCode != null) {
            MixPanel.addParameter("ReceivedReferralCode", unclaimedReferralCode);
            MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.REFERRAL_LINK_DETECTED);

            Runnable oneButtonReferralDetectedPopupRunnable = () -> oneButtonReferralDetectedPopup(unclaimedReferralCode);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Posting to the main looper runs the popup after onResume has returned, not inside
            // it.
            mainHandler.post(oneButtonReferralDetectedPopupRunnable);
        }
    }

    /**
     * Runs when the page is hidden inside its container. It hides the map button, withdraws the
     * closed-zone notice, and removes the pending transaction cost through updatePrice's -9999
     * marker. The signed-in branch below removes the cost once more, directly.
     */
    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        showMapButton.setVisibility(View.INVISIBLE);
        if(notInOperationMessage!=null)ParkeasyNotification.getManager().dismiss(notInOperationMessage);
        updatePrice(-9999);
        if(authManager.isLoggedIn()){
            User user = userManager.getUser(authManager.getAuthSession());

            user.getCreditBalanceManager().removeTransactionCost();
        }

    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Restores what onFragmentPause took away, plus the image-style toolbar title and the
        // credit bar.
        showMapButton.setVisibility(View.VISIBLE);
        getContainerActivity().swapToolbarTitleStyle(FragmentActivity.ToolbarTitleStyle.IMAGE);
        getContainerActivity().setCreditBarLayoutVisibility(View.VISIBLE);

        // Page analytics run only when the application context is available.
        if (ParkeasyApplication.getContext() != null) {

            MixPanel.superProperties(ParkeasyApplication.getContext(), "Page", "B2cLandingFragment");
            MixPanel.track(ParkeasyApplication.getContext(), MixPanel.BasicEventName.START_RESERVATION_PAGE);
        }

        // The closed notice is pushed again, and the last price is written back as the transaction
        // cost. That price is -1 if no charges have arrived.
        if(notInOperationMessage!=null) ParkeasyNotification.getManager().push(notInOperationMessage, R.color.parkeasyBgred, 3000);
        updatePrice(lastWrittenPrice);
        // With a zone selected, the three monitors are started again with this fragment as the
        // listener. An empty reference location id is passed as null.
        if(firebaseConsole!= null && selectedZone!=null){
            if(selectedZone.getReferenceLocationId().length()>0){
                firebaseConsole.getB2cApi().monitorBayAvailability(selectedZone.getLocationId(), selectedZone.getReferenceLocationId(), this);
            }else{
                firebaseConsole.getB2cApi().monitorBayAvailability(selectedZone.getLocationId(), null, this);
            }
            firebaseConsole.getB2cApi().monitorIsOperatingHour(selectedZone.getLocationId(), null, this);
            firebaseConsole.getB2cApi().monitorCharges(selectedZone.getLocationId(), this);
        }

        // Signed out, the page always returns to the full, unfiltered area list, and the selection
        // is cleared.
        if(!authManager.isLoggedIn()){
            inflateAreaList();
        }
    }

    /**
     * Stores the single listener that setUserVisibleHint reports to. A later call replaces it.
     */
    private void monitorFragmentVisibility(AsyncResult<Boolean> listener){
        visibilityChangeListener = listener;
    }



    /**
     * Reports to the listener only on the first call and on changes. For example, the calls true,
     * true, false, false report true and then false.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);

        if(visibilityChangeListener != null) {
            if(historyVisibility == null){
                visibilityChangeListener.onComplete(isVisibleToUser);
                historyVisibility = isVisibleToUser;
            }else {
                if (isVisibleToUser != historyVisibility) {
                    visibilityChangeListener.onComplete(isVisibleToUser);
                    historyVisibility = isVisibleToUser;
                }
            }

        }
    }



    /**
     * For a signed-in result, loads the User for the current session and takes its reservation and
     * ticket managers. A signed-out result only logs, and the earlier user fields keep their
     * values.
     */
    public void setupUserApi(boolean isLoggedIn){
        if(isLoggedIn){

            user = userManager.getUser(authManager.getAuthSession());
            b2cClientManager = user.getB2cClientManager();
            ticketManager = user.getTicketManager();
            ZoneDataManager zoneDataManager = ZoneDataManager.getInstance(getActivity().getApplication());
            // Fetches zone data with the user's credentials, then rebuilds the location view
            // through onZoneSelecting whatever the result was.
            zoneDataManager.getZoneDataWithUserCredentials(user, new AsyncResult<Result<ZoneDataManager.LocationList>>() {
                @Override
                public void onComplete(Result<ZoneDataManager.LocationList> result) {
                    onZoneSelecting();

                }
            });

        }else{
            Log.d(TAG, "user logged out triggerd auth change listener");
        }


    }
    private void inflateAreaList(){
        // A pending search query is cleared first without submitting, and the field is kept
        // expanded.
        if(locationSearchView.getQuery().toString().length()>0) {
            locationSearchView.setQuery("",false);
            locationSearchView.setIconified(false);
        }

        displayChooseALocationView();
        // Rebuilding the list drops any selection, so callbacks that check selectedZone stop
        // updating zone controls.
        selectedArea = null;
        selectedZone = null;



        // A 500 ms layout transition animates the picker as its content is shown or hidden.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(500);
        expandableLocationSelectingLinearLayout.setLayoutTransition(layoutTransition);
        locationSelectingContentLinearLayout.setVisibility(View.VISIBLE);

        //Set up zone selecting listview


        List<Area> areaList = ZoneDataManager.getCachedZoneData(getContainerActivity()).getAreaList();

        // An empty cache only shows a toast, and the adapter already on the list stays in place.
        if (areaList.size() == 0) {
            Toast.makeText(getContainerActivity(), "No location list downloaded", Toast.LENGTH_SHORT).show();
        } else {

            List<LocationPickerCell> cellList = new ArrayList<>();

            // Builds one type 0 cell per area. For each area, the distinct reservation types of
            // its zones are collected in first-seen order and stored on the area; zones of types
            // A, B, A give [A, B].
            for (Area area : areaList) {
                if (!cellList.contains(area)) {
                    LocationPickerCell cell = new LocationPickerCell(0, area);
                    cellList.add(cell);
                }
                List<String> reservationList = new ArrayList<>();
                for(Zone zone : area.getZoneList()){
                    if(!reservationList.contains(zone.getReservationType())){
                        reservationList.add(zone.getReservationType());
                    }
                }
                area.setReservationTypeList(reservationList);
            }
            LocationPickerAdapter areaListAdapter = new LocationPickerAdapter(getContainerActivity(), cellList);

            areaSelectingListView.setAdapter(areaListAdapter);

            Animation animZoneSelect = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_top_to_bottom);
            areaSelectingListView.setAnimation(animZoneSelect);
            // A click finds its cell by position in cellList, the same list the adapter was built
            // from, so positions line up.
            areaSelectingListView.setOnItemClickListener((parent, view, position, id) -> {
                Animation animZoneSelectOut = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_bottom_to_top);
                areaSelectingListView.setAnimation(animZoneSelectOut);
                LocationPickerCell cell = cellList.get(position);
                // Only type 0 (area) cells respond. Other cell types fall through the switch with
                // no effect.
                switch (cell.getCellType()) {
                    case 0:
                        List<LocationPickerCell> zoneCellList = new ArrayList<>();
                        for(Area matchedArea : areaList){
                            // The clicked area is matched by identity against the cached list the
                            // cells were built from.
                            if(cell.getArea() == matchedArea){
                                selectedArea = matchedArea;
                                displayAreaSelectedView(matchedArea.getName());
                                for(Zone zone : matchedArea.getZoneList()){
                                    try {
                                        // Only zones whose service type is Reserve, EVCharging,
                                        // MyEVC or ParkEasy-MyEVC, ignoring case, get a type 1
                                        // row. A zone with no service type throws inside the try
                                        // and is skipped.
                                        if (zone.getServiceType().equalsIgnoreCase("Reserve") || zone.getServiceType().equalsIgnoreCase("EVCharging") || zone.getServiceType().equalsIgnoreCase("MyEVC") || zone.getServiceType().equalsIgnoreCase("ParkEasy-MyEVC")){
                                            LocationPickerCell zoneCell = new LocationPickerCell(1, matchedArea, zone);
                                            zoneCellList.add(zoneCell);
                                        }
                                    }catch(NullPointerException exception){}
                                }
                                LocationPickerAdapter zoneListAdapter = new LocationPickerAdapter(getContainerActivity(), zoneCellList);
                                // The zone adapter goes onto the same ListView that held the
                                // areas, replacing them.
                                zoneSelectingListView.setAdapter(zoneListAdapter);

                                Animation zListIn = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_top_to_bottom);
                                zoneSelectingListView.setAnimation(zListIn);
                                zoneSelectingListView.setOnItemClickListener((parent2, view2, position2, id2) -> {
                                    Animation zListOut2 = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_bottom_to_top);
                                    zoneSelectingListView.setAnimation(zListOut2);
                                    LocationPickerCell zoneCell = zoneCellList.get(position2);
                                    if (zoneCell.getCellType() == 1) {
                                        // selectedZone is set before onZoneSelected, which opens
                                        // the zone details and starts the three monitors for that
                                        // zone.
                                        selectedZone = zoneCell.getZone();
                                        onZoneSelected(zoneCell.getArea(), zoneCell.getZone());
                                    }
                                });
                            }
                        }
                        break;
                }
            });
        }

    }

    /**
     * Same flow as inflateAreaList, with two differences: only areas whose name matches searchText
     * get a row, and the search query is left untouched.
     */
    private void inflateAreaListWithSearchText(String searchText){
        displayChooseALocationView();
        selectedArea = null;
        selectedZone = null;

        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(500);
        expandableLocationSelectingLinearLayout.setLayoutTransition(layoutTransition);
        locationSelectingContentLinearLayout.setVisibility(View.VISIBLE);

        //Set up zone selecting listview


        List<Area> areaList = ZoneDataManager.getCachedZoneData(getContainerActivity()).getAreaList();
        if (areaList.size() == 0) {
            Toast.makeText(getContainerActivity(), "No location list downloaded", Toast.LENGTH_SHORT).show();
        } else {

            List<LocationPickerCell> cellList = new ArrayList<>();
            for (Area area : areaList) {
                // The query itself is not lowercased. "mid" matches "Mid Valley" through the
                // lowercase prefix, "Mid" through the raw prefix, and "valley" through the
                // lowercase contains test. "Valley" matches none of the three.
                if ((area.getName().toLowerCase().startsWith(searchText)) || (area.getName().startsWith(searchText)) || (area.getName().toLowerCase().contains(searchText))) {
                    if (!cellList.contains(area)) {
                        LocationPickerCell cell = new LocationPickerCell(0, area);
                        cellList.add(cell);
                    }

                    // Reservation type lists are recomputed only for matching areas. Non-matching
                    // areas keep whatever list they had.
                    List<String> reservationList = new ArrayList<>();
                    for(Zone zone : area.getZoneList()){
                        if(!reservationList.contains(zone.getReservationType())){
                            reservationList.add(zone.getReservationType());
                        }
                    }
                    area.setReservationTypeList(reservationList);
                }
            }
            LocationPickerAdapter areaListAdapter = new LocationPickerAdapter(getContainerActivity(), cellList);

            areaSelectingListView.setAdapter(areaListAdapter);

            Animation animZoneSelect = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_top_to_bottom);
            areaSelectingListView.setAnimation(animZoneSelect);
            // Click handling is the same as in inflateAreaList, applied to the filtered cellList.
            areaSelectingListView.setOnItemClickListener((parent, view, position, id) -> {
                Animation animZoneSelectOut = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_bottom_to_top);
                areaSelectingListView.setAnimation(animZoneSelectOut);
                LocationPickerCell cell = cellList.get(position);
                switch (cell.getCellType()) {
                    case 0:
                        List<LocationPickerCell> zoneCellList = new ArrayList<>();
                        for(Area matchedArea : areaList){
                            if(cell.getArea() == matchedArea){
                                selectedArea = matchedArea;
                                displayAreaSelectedView(matchedArea.getName());
                                for(Zone zone : matchedArea.getZoneList()){
                                    try {
                                        if (zone.getServiceType().equalsIgnoreCase("Reserve") || zone.getServiceType().equalsIgnoreCase("EVCharging") || zone.getServiceType().equalsIgnoreCase("MyEVC") || zone.getServiceType().equalsIgnoreCase("ParkEasy-MyEVC")) {
                                            LocationPickerCell zoneCell = new LocationPickerCell(1, matchedArea, zone);
                                            zoneCellList.add(zoneCell);
                                        }
                                    }catch(NullPointerException exception){}
                                }
                                LocationPickerAdapter zoneListAdapter = new LocationPickerAdapter(getContainerActivity(), zoneCellList);
                                zoneSelectingListView.setAdapter(zoneListAdapter);

                                Animation zListIn = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_top_to_bottom);
                                zoneSelectingListView.setAnimation(zListIn);
                                zoneSelectingListView.setOnItemClickListener((parent2, view2, position2, id2) -> {
                                    Animation zListOut2 = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_bottom_to_top);
                                    zoneSelectingListView.setAnimation(zListOut2);
                                    LocationPickerCell zoneCell = zoneCellList.get(position2);
                                    if (zoneCell.getCellType() == 1) {
                                        selectedZone = zoneCell.getZone();
                                        onZoneSelected(zoneCell.getArea(), zoneCell.getZone());
                                    }
                                });
                            }
                        }
                        break;
                }
            });
        }
    }

    /**
     * Rebuilds the zone list for area and leaves the selection fields unchanged. It is used by the
     * zone back button and onBackPressed while zone details are shown.
     */
    private void inflateZoneList(Area area){

        displayAreaSelectedView(area.getName());
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(500);
        expandableLocationSelectingLinearLayout.setLayoutTransition(layoutTransition);
        locationSelectingContentLinearLayout.setVisibility(View.VISIBLE);
        Animation zListOut1 = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_bottom_to_top);
        // The outgoing slide is set on the shared list before its adapter switches to zones.
        areaSelectingListView.setAnimation(zListOut1);
        List<LocationPickerCell> zoneCellList = new ArrayList<>();

        displayAreaSelectedView(area.getName());

        for(Zone zone : area.getZoneList()){
            try {
                // Same service-type filter as the area-click path: four accepted types, and zones
                // without a service type are skipped.
                if (zone.getServiceType().equalsIgnoreCase("Reserve") || zone.getServiceType().equalsIgnoreCase("EVCharging") || zone.getServiceType().equalsIgnoreCase("MyEVC") || zone.getServiceType().equalsIgnoreCase("ParkEasy-MyEVC")){
                    LocationPickerCell zoneCell = new LocationPickerCell(1, area, zone);
                    zoneCellList.add(zoneCell);
                }
            }catch(NullPointerException exception){}
        }
        LocationPickerAdapter zoneListAdapter = new LocationPickerAdapter(getContainerActivity(), zoneCellList);
        zoneSelectingListView.setAdapter(zoneListAdapter);

        Animation zListIn = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_top_to_bottom);
        zoneSelectingListView.setAnimation(zListIn);
        // A zone click behaves as in the area-list path: it sets selectedZone and then opens the
        // zone details.
        zoneSelectingListView.setOnItemClickListener((parent2, view2, position2, id2) -> {
            Animation zListOut2 = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_bottom_to_top);
            zoneSelectingListView.setAnimation(zListOut2);
            LocationPickerCell zoneCell = zoneCellList.get(position2);
            if (zoneCell.getCellType() == 1) {
                selectedZone = zoneCell.getZone();
                onZoneSelected(zoneCell.getArea(), zoneCell.getZone());
            }
        });
    }

    /**
     * Lists only the areas that have at least one zone in country. It also clears the selection
     * and rebuilds the area list, with the same area- and zone-click handling as inflateAreaList.
     */
    public void inflateLocationListWithFilteredCountry(String country){

        displayChooseALocationView();
        selectedArea = null;
        selectedZone = null;

        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(500);
        expandableLocationSelectingLinearLayout.setLayoutTransition(layoutTransition);
        locationSelectingContentLinearLayout.setVisibility(View.VISIBLE);

        //Set up zone selecting listview


        List<Area> areaList = ZoneDataManager.getCachedZoneData(getContainerActivity()).getAreaList();
        if (areaList.size() == 0) {
            Toast.makeText(getContainerActivity(), "No location list downloaded", Toast.LENGTH_SHORT).show();
        } else {

            List<LocationPickerCell> cellList = new ArrayList<>();
            // alreadyListed is reset for each matching zone and set when an existing cell has the
            // same area name, so an area appears once however many zones match. Example: an area
            // with zones in Malaysia, Malaysia and Thailand, filtered by "Malaysia", gets its cell
            // at the first zone; the second zone finds the name already listed.
            Boolean alreadyListed = false;
            for (Area area : areaList) {
                List<String> reservationList = new ArrayList<>();
                for(Zone zone : area.getZoneList()){
                    if (zone.getCountry().equals(country)) {
                        if (cellList.size() > 0) {

                            alreadyListed=false;
                            for (LocationPickerCell cell1 : cellList) {
                                if (cell1.getArea().getName()
                                        .equals(area.getName())) {
                                    alreadyListed=true;
                                }
                            }
                            if(!alreadyListed)cellList.add(new LocationPickerCell(0, area));
                        } else {
                            cellList.add(new LocationPickerCell(0, area));
                        }
                        // Reservation types come only from the zones in the chosen country, so an
                        // area with no such zones gets an empty list.
                        if(!reservationList.contains(zone.getReservationType())){
                            reservationList.add(zone.getReservationType());
                        }
                    }
                }

                area.setReservationTypeList(reservationList);

            }

            LocationPickerAdapter areaListAdapter = new LocationPickerAdapter(getContainerActivity(), cellList);

            areaSelectingListView.setAdapter(areaListAdapter);

            Animation animZoneSelect = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_top_to_bottom);
            areaSelectingListView.setAnimation(animZoneSelect);
            // Click handling is the same as in inflateAreaList, applied to the country-filtered
            // cellList.
            areaSelectingListView.setOnItemClickListener((parent, view, position, id) -> {
                Animation animZoneSelectOut = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_bottom_to_top);
                areaSelectingListView.setAnimation(animZoneSelectOut);
                LocationPickerCell cell = cellList.get(position);
                switch (cell.getCellType()) {
                    case 0:
                        List<LocationPickerCell> zoneCellList = new ArrayList<>();
                        for(Area matchedArea : areaList){
                            if(cell.getArea() == matchedArea){
                                selectedArea = matchedArea;
                                displayAreaSelectedView(matchedArea.getName());
                                for(Zone zone : matchedArea.getZoneList()){
                                    try {
                                        if (zone.getServiceType().equalsIgnoreCase("Reserve") || zone.getServiceType().equalsIgnoreCase("EVCharging") || zone.getServiceType().equalsIgnoreCase("MyEVC") || zone.getServiceType().equalsIgnoreCase("ParkEasy-MyEVC")) {
                                            LocationPickerCell zoneCell = new LocationPickerCell(1, matchedArea, zone);
                                            zoneCellList.add(zoneCell);
                                        }
                                    }catch(NullPointerException exception){}
                                }
                                LocationPickerAdapter zoneListAdapter = new LocationPickerAdapter(getContainerActivity(), zoneCellList);
                                zoneSelectingListView.setAdapter(zoneListAdapter);

                                Animation zListIn = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_top_to_bottom);
                                zoneSelectingListView.setAnimation(zListIn);
                                zoneSelectingListView.setOnItemClickListener((parent2, view2, position2, id2) -> {
                                    Animation zListOut2 = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_bottom_to_top);
                                    zoneSelectingListView.setAnimation(zListOut2);
                                    LocationPickerCell zoneCell = zoneCellList.get(position2);
                                    if (zoneCell.getCellType() == 1) {
                                        selectedZone = zoneCell.getZone();
                                        onZoneSelected(zoneCell.getArea(), zoneCell.getZone());
                                    }
                                });
                            }
                        }
                        break;
                }
            });
        }
    }

    /**
     * Shows the full-screen success popup. Its button runs listener first and then dismisses the
     * popup.
     */
    public void reservationSuccessPopup(Popup.ButtonClickListener1 listener){
        LayoutInflater inflater = (LayoutInflater) getContainerActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup_layout = inflater.inflate(R.layout.popup_success_reservation, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popup_info = new PopupWindow(popup_layout, width, height);

        popup_info.setTouchable(true);
        popup_info.setFocusable(true);
        popup_info.setOutsideTouchable(false);
        popup_info.setContentView(popup_layout);

        Button confirm = popup_layout.findViewById(R.id.button1);
        confirm.setOnClickListener(v -> {
            listener.onButtonClicked();
            popup_info.dismiss();
        });


        // Showing is posted to the main looper and skipped when there is no activity or it is
        // finishing, because this runs from the reservation callback.
        Runnable showPopupRunnable = new Runnable() {
            @Override
            public void run() {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    // show the popup window
                    popup_info.showAtLocation(popup_layout, Gravity.NO_GRAVITY, 0, 0);
                }
            }
        };
        Handler h = new Handler(Looper.getMainLooper());
        h.post(showPopupRunnable);
    }




    /**
     * Posts to the UI thread, so callers on other threads can use it. The GONE check makes the
     * scale-up and slide animations play only when the row actually appears.
     */
    private void showSubscribeNotificationButton() {
        getContainerActivity().runOnUiThread(() -> {
            if(this.getNotifyLinearLayout.getVisibility() == View.GONE){
                getNotifyLinearLayout.setVisibility(View.VISIBLE);
                Animation scaleUpAnim = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.scale_up);
                getNotifyLinearLayout.startAnimation(scaleUpAnim);
                Animation slideDownAnim = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_bottom_to_top_from_under);
                getNotifyContentLinearLayout.startAnimation(slideDownAnim);
                getNotifyContentLinearLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The mirror of showSubscribeNotificationButton: it posts to the UI thread and animates only
     * when the row is visible.
     */
    private void hideSubscribeNotificationButton() {
        getContainerActivity().runOnUiThread(() -> {
            if(this.getNotifyLinearLayout.getVisibility() == View.VISIBLE){
                getNotifyLinearLayout.setVisibility(View.GONE);
                Animation scaleDownAnim = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.scale_down);
                getNotifyLinearLayout.startAnimation(scaleDownAnim);
                Animation slideDownAnim = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.slide_from_top_to_bottom_from_under);
                getNotifyContentLinearLayout.startAnimation(slideDownAnim);
                getNotifyContentLinearLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the bay count and its expansion together. Calls made while they are already visible
     * change nothing.
     */
    private void showAvailableBayNumberLayout(){
        getContainerActivity().runOnUiThread(()->{
            if(this.availableBayNumberLayout.getVisibility() != View.VISIBLE){
                availableBayNumberLayout.setVisibility(View.VISIBLE);
                availableBayNumberLayoutExpansion.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Hides the bay count and its expansion together, on the UI thread.
     */
    private void hideAvailableBayNumberLayout(){
        getContainerActivity().runOnUiThread(()->{
            if(this.availableBayNumberLayout.getVisibility() != View.INVISIBLE){
                availableBayNumberLayout.setVisibility(View.INVISIBLE);
                availableBayNumberLayoutExpansion.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The live and gray buttons are alternatives: this shows the live one and hides the gray one.
     */
    private void enableReserveButton(){
        getContainerActivity().runOnUiThread(()-> {
            if (confirmReservationRelativeLayout.getVisibility() != View.VISIBLE) {
                confirmReservationRelativeLayout.setVisibility(View.VISIBLE);
            }

            if (grayOutConfirmReservationButton.getVisibility() != View.INVISIBLE) {
                grayOutConfirmReservationButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Shows the gray button in place of the live one. Only the first label argument is used; with
     * none, the gray button keeps its current text.
     */
    private void disableReserveButton(String... grayOutButtonString){
        getContainerActivity().runOnUiThread(()-> {
            if (confirmReservationRelativeLayout.getVisibility() != View.INVISIBLE) {
                confirmReservationRelativeLayout.setVisibility(View.INVISIBLE);
            }

            if (grayOutConfirmReservationButton.getVisibility() != View.VISIBLE) {
                grayOutConfirmReservationButton.setVisibility(View.VISIBLE);
            }

            if(grayOutButtonString.length > 0){
                grayOutConfirmReservationTextView.setText(grayOutButtonString[0]);
            }
        });

    }

    /**
     * Returns when the fragment is not attached, so late monitor callbacks do not reach the
     * activity.
     */
    private void updatePrice(int price){
        if(!isAdded()){
            return;
        }
        getContainerActivity().runOnUiThread(() -> {

                // -9999 is the marker from onFragmentPause and removes the pending transaction
                // cost. Any other value, -1 included, is written as the cost for a signed-in user.
                if(price == -9999) {
                    if(authManager.isLoggedIn()){
                        User user = userManager.getUser(authManager.getAuthSession());

                        user.getCreditBalanceManager().removeTransactionCost();
                    }
                } else {
                    if (authManager.isLoggedIn()) {
                        User user = userManager.getUser(authManager.getAuthSession());

                        user.getCreditBalanceManager().writeTransactionCost(price);
                    }
                }
                // The button view is refreshed after every write or removal, including for
                // signed-out users.
                confirmReservationLongClickButton.refreshInvertedView();
        });
    }

    /**
     * Bay-count callback. It updates the count text, then, with a zone selected, the notify row
     * and the reserve button. It returns when the fragment is detached.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if(!isAdded()){
            return;
        }
        totalAvailableBay = Regex.convertNumberStringToInteger(dataSnapshot.getValue().toString());

        // The count text is updated even when no zone is selected.
        availableBayNumber.setText(String.valueOf(totalAvailableBay));
        // With no zone selected, the picker views are left as they are.
        if (selectedZone == null) return;
        Zone zone = SharedPref.getB2cLocation(getContainerActivity());
        if(zone != null) {

            // Notify row: a stored subscription shows it ticked, and 0 bays shows it unticked;
            // both are suppressed while a closing message is set. Any other count hides it, and
            // with no stored zone it is hidden too.
            if (SharedPref.getSubscriptionState(getContainerActivity(), zone.getLocationId())) {

                if (notInOperationMessage == null) showSubscribeNotificationButton();
                getNotifyCheckbox.setChecked(true);


            } else if (totalAvailableBay == 0) {

                if (notInOperationMessage == null) showSubscribeNotificationButton();
                getNotifyCheckbox.setChecked(false);
            } else{
                hideSubscribeNotificationButton();



            }
        }else{
            hideSubscribeNotificationButton();
        }

        // The count and operatingState together pick the button. 0 bays and open gives the gray
        // button with the no-bay label; 0 bays and closed, or bays and closed, give the gray
        // button with the standard label; bays and open gives the live button.
        if (totalAvailableBay == 0) {
            if(operatingState){
                disableReserveButton(getString(R.string.b2c_reserve_button_no_bay_text));
            }else{
                disableReserveButton(getString(R.string.b2c_reserve_button_text));
            }


        } else {

            if(operatingState){

                enableReserveButton();
            }else{
                disableReserveButton(getString(R.string.b2c_reserve_button_text));

            }

        }

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

        // On a cancelled read, the count is hidden and a toast is shown; the buttons stay as they
        // were.
        hideAvailableBayNumberLayout();
        Toast.makeText(getContainerActivity(), "Unable to get bays availability info", Toast.LENGTH_SHORT).show();
    }

    /**
     * Opening-hours callback. It records the state for onDataChange and onZoneSelected to use, and
     * updates the count, the notify row, the button and the notices straight away.
     */
    @Override
    public void onOperatingStateChange(boolean stateIsOperational, final String message, final String subMessage) {
        if(!isAdded()){
            return;
        }

        operatingState = stateIsOperational;

        if(stateIsOperational){
            notInOperationMessage = null;
            showAvailableBayNumberLayout();
            // A count of -1, meaning none has arrived yet, takes the else branch and enables
            // reserving.
            if (totalAvailableBay == 0) {
                showSubscribeNotificationButton();
            } else {
                enableReserveButton();
            }

            // The open message is pushed in green whether or not the page is visible.
            ParkeasyNotification.getManager().push(message, R.color.parkeasyBggreen, 3000);

        }else{
            notInOperationMessage = message;
            disableReserveButton(getString(R.string.b2c_reserve_button_text));
            hideAvailableBayNumberLayout();
            hideSubscribeNotificationButton();

            // The red notice is pushed only while the page is visible to the user. The message is
            // still stored, and onFragmentResume pushes it later.
            if(getUserVisibleHint()){
                ParkeasyNotification.getManager().push(message, R.color.parkeasyBgred, 3000);
            }

            // In debug mode, the popup's second button runs this method again as open, with the
            // same texts. Otherwise only an acknowledge button is offered.
            if(Mode.isDebug()){
                Popup.twoButtonPopup(getContainerActivity(), message, subMessage,  "Ok, got it", "Dev bypass!", new Popup.ButtonClickListener2() {
                    @Override
                    public void onButton1Clicked() {

                    }

                    @Override
                    public void onButton2Clicked() {
                        onOperatingStateChange(true, message, subMessage);
                    }
                });
            }else{
                Popup.oneButtonPopup(getContainerActivity(), message, subMessage, "Ok, got it");
            }

        }



    }

    /**
     * Price callback. The pricing box is rebuilt only when the charges differ from the last drawn
     * ones, while the price and the transaction cost are updated on every call.
     */
    @Override
    public void onPriceChange(String showSurgeButton, Charges charges) {
        expandableInfoBox.setVisibility(View.VISIBLE);
        if(!charges.compare(lastWrittenCharges)){
            // An empty table title falls back to "Pricing".
            if(charges.getTableTitle().length()>0){
                expandableInfoBox.setTitle(charges.getTableTitle());
            }else{
                expandableInfoBox.setTitle("Pricing");
            }
            View layout = expandableInfoBox.setContentLayout(R.layout.content_hourly_charge_info_box);
            TextView promotionalPriceTextView = layout.findViewById(R.id.promotional_text);
            promotionalPriceTextView.setVisibility(View.VISIBLE);
            promotionalPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // Promotional text longer than one character is rendered as HTML with clickable links.
            // Null, empty or one-character text is replaced by the standard fee notice.
            if(charges.getPromotionalText()!=null){
                if(charges.getPromotionalText().length()>1){
                    promotionalPriceTextView.setClickable(true);
                    promotionalPriceTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    promotionalPriceTextView.setText(Html.fromHtml(charges.getPromotionalText()));
                }else{
                    promotionalPriceTextView.setText("Parking fees by the property management may still apply.");
                }
            }else{
                promotionalPriceTextView.setText("Parking fees by the property management may still apply.");
            }

            ListView priceTable = layout.findViewById(R.id.price_table);
            // The price table is built from the charges' price list in a fresh content layout each
            // time the box is rebuilt.
            priceTable.setAdapter(new PriceListAdapter(getContainerActivity(), charges.getPriceList()));
            lastWrittenCharges = charges;
        }
        // The reservation price is stored and written as the cost even when the charges matched
        // and the box was left alone.
        lastWrittenPrice = charges.getReservationPrice();
        updatePrice(charges.getReservationPrice());

    }

    /**
     * Offers to claim a referral code. It is shown from onResume while a code is stored but not
     * yet claimed.
     */
    public void oneButtonReferralDetectedPopup(String unclaimedReferralCode){

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup_layout = inflater.inflate(R.layout.popup_one_button_referral_detected, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popup_info = new PopupWindow(popup_layout, width, height);

        popup_info.setTouchable(true);
        popup_info.setFocusable(true);
        popup_info.setOutsideTouchable(false);
        popup_info.setContentView(popup_layout);

        // show the popup window
        popup_info.showAtLocation(popup_layout, Gravity.CENTER, 0, 0);

        Button reserve = popup_layout.findViewById(R.id.button1);
        reserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MixPanel.addParameter("ReceivedReferralCode", unclaimedReferralCode);
                MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.ACCEPT_LOGIN_AND_CLAIM);

                // Signed out, the first button opens sign-in and leaves the code stored, so the
                // popup returns on the next resume.
                if (!authManager.isLoggedIn()) {
                    //open signin activity
                    Intent intent = new Intent(getContainerActivity(), SignIn.class);
                    startActivity(intent);
                }
                else{
                    //signed in, so the code can be claimed
                    user.claimPromoCode(unclaimedReferralCode, new AsyncResult<Result<String>>() {
                        @Override
                        public void onComplete(Result<String> result) {

                            ParkeasyProgressDialog.dismiss();
                            if(result.isSuccess()) {


                                MixPanel.addParameter("ReceivedReferralCode", unclaimedReferralCode);
                                MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.REFERRAL_LINK_CLAIM_SUCCESS);
                                // A successful claim clears the stored code, which stops the popup
                                // on later resumes, and shows the welcome popup.
                                SharedPref.setUnclaimedReferralCode(getContainerActivity(), null);
                                oneButtonJustReferralPopup();
                            }
                            else{

                                // A failure keeps the stored code only when the error is
                                // JSON_EXCEPTION. Any other error clears it, so the popup is not
                                // offered again.
                                if (ErrorCode.ErrorCause.JSON_EXCEPTION.isEqual(result.getErrorCode()) || ErrorCode.ErrorCause.JSON_EXCEPTION.isEqual(result.getErrorCode())) {
                                }else{

                                    SharedPref.setUnclaimedReferralCode(getContainerActivity(), null);
                                }

                                MixPanel.addParameter("ReceivedReferralCode", unclaimedReferralCode);
                                MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.REFERRAL_LINK_CLAIM_FAIL);
                                String errorTitle = "Fail To Redeem Referral Code";
                                Popup.oneButtonPopup(getContainerActivity(), errorTitle, result.getError(), "Ok, got it");

                            }

                        }
                    });
                }
                // The popup closes as soon as the click is handled; the claim result arrives later
                // in its own callback.
                popup_info.dismiss();

            }
        });
        // "Maybe later" only logs analytics and closes the popup, so the code stays stored.
        View maybeLaterButton = popup_layout.findViewById(R.id.button2);
        maybeLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixPanel.addParameter("ReferralCode", unclaimedReferralCode);
                MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.REFUSE_LOGIN_AND_CLAIM);
                popup_info.dismiss();

            }
        });
    }

    /**
     * Full-screen welcome popup shown after a successful claim; its button only closes it.
     */
    public void oneButtonJustReferralPopup(){
        LayoutInflater inflater = (LayoutInflater) getContainerActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup_layout = inflater.inflate(R.layout.popup_one_button_welcome_referral_only, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popup_info = new PopupWindow(popup_layout, width, height);

        popup_info.setTouchable(true);
        popup_info.setFocusable(true);
        popup_info.setOutsideTouchable(false);
        popup_info.setContentView(popup_layout);

        // show the popup window
        popup_info.showAtLocation(popup_layout, Gravity.CENTER, 0, 0);

        Button gotIt = popup_layout.findViewById(R.id.button1);
        gotIt.setOnClickListener(v -> {
            popup_info.dismiss();
        });
    }

    /**
     * Full-screen country picker. Each button stores the country before rebuilding the list, so
     * back navigation and onZoneSelecting keep applying the same filter afterwards.
     */
    public void filterCountryPopup(){
        LayoutInflater inflater = (LayoutInflater) getContainerActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup_layout = inflater.inflate(R.layout.popup_filter_location, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popup_info = new PopupWindow(popup_layout, width, height);

        popup_info.setTouchable(true);
        popup_info.setFocusable(true);
        popup_info.setOutsideTouchable(false);
        popup_info.setContentView(popup_layout);

        // show the popup window
        popup_info.showAtLocation(popup_layout, Gravity.CENTER, 0, 0);


        Button countryMY = popup_layout.findViewById(R.id.button_malaysia);
        countryMY.setOnClickListener(v -> {
            SharedPref.setFilteredCountry(getContainerActivity(),"Malaysia");
            LandingB2CFragment.this.inflateLocationListWithFilteredCountry("Malaysia");
            popup_info.dismiss();
        });
        Button countryTH = popup_layout.findViewById(R.id.button_thailand);
        countryTH.setOnClickListener(v -> {
            SharedPref.setFilteredCountry(getContainerActivity(),"Thailand");
            LandingB2CFragment.this.inflateLocationListWithFilteredCountry("Thailand");
            popup_info.dismiss();
        });
    }

    /**
     * Full-screen introduction to hourly charges. Its OK button stores the reminder preference,
     * runs listener, then fades the popup out and closes it.
     */
    public void hourlyChargeIntroductoryPopup(Popup.ButtonClickListener1 listener){

        LayoutInflater inflater = (LayoutInflater) getContainerActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup_layout = inflater.inflate(R.layout.popup_hourly_charge_introduction, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popup_info = new PopupWindow(popup_layout, width, height);

        popup_info.setTouchable(true);
        popup_info.setFocusable(true);
        popup_info.setOutsideTouchable(false);
        popup_info.setContentView(popup_layout);

        // Showing is moved onto the UI thread and skipped when the activity is finishing or, from
        // Jelly Bean MR1 on, destroyed.
        getContainerActivity().runOnUiThread(()->{

            if (getContainerActivity().isFinishing()) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (getContainerActivity().isDestroyed()) {
                    return;
                }
            }

            // show the popup window
            popup_info.showAtLocation(popup_layout, Gravity.CENTER, 0, 0);
        });

        LinearLayout popupLayout = popup_layout.findViewById(R.id.popup_layout);
        Animation growInAnim = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.fade_in_shrink);
        popup_layout.startAnimation(growInAnim);

        CheckBox doNotShowCheckbox = popup_layout.findViewById(R.id.checkbox_hourly_charge_intro_popup);

        Button ok = popup_layout.findViewById(R.id.ok_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reminder preference is stored as the opposite of the "do not show" box.
                // Ticking the box stores false.
                SharedPref.setHourlyChargeReminderPreference( getContainerActivity(), !doNotShowCheckbox.isChecked());
                listener.onButtonClicked();
                Animation fadeOutAnim = AnimationUtils.loadAnimation(getContainerActivity(), R.anim.fade_out_expand);
                popupLayout.startAnimation(fadeOutAnim);
                fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The popup is dismissed 100 ms after the fade-out animation ends.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                popup_info.dismiss();
                            }
                        }, 100);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }
        });
    }

    /**
     * A null bitmap shows the loading placeholder and hides the magnifier. A real bitmap shows the
     * image and makes it open the gallery.
     */
    private void setZoneImage(Bitmap bitmap, Area area){
        if(bitmap == null) {
            locationImage.setImageResource(R.drawable.preview_image_loading);
            locationImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            locationImage.setBackground(null);
            magnifierIcon.setVisibility(View.INVISIBLE);
        } else {
            locationImage.setImageBitmap(bitmap);
            locationImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            locationImage.setAdjustViewBounds(false);
            magnifierIcon.setVisibility(View.VISIBLE);
            locationImage.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The gallery extras are read from selectedZone at click time, so they
                    // describe whichever zone is selected when the image is tapped.
                    Intent intent = new Intent(getActivity(), MallImageGalleryActivity.class);
                    intent.putExtra("Title", area.getName() + " - " + selectedZone.getLocationName());
                    intent.putExtra("ImageId", selectedZone.getZoneImageId());
                    intent.putExtra("ZoneId", selectedZone.getLocationId());
                    intent.putExtra("WhichPage", "B2C_Page");
                    intent.putExtra("Latitude", selectedZone.getEntranceCoordinate().getLatitude());
                    intent.putExtra("Longitude", selectedZone.getEntranceCoordinate().getLongitude());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Opens the details of zone within area and starts its three monitors. Passing null for either
     * argument returns to the location list instead, filtered by the stored country if one is set.
     */
    private void onZoneSelected(Area area, Zone zone){
        if(area == null || zone == null) {
            if(SharedPref.getFilteredCountry(getContainerActivity())!=null){
                inflateLocationListWithFilteredCountry(SharedPref.getFilteredCountry(getContainerActivity()));
            }else{
                inflateAreaList();
            }
        } else {
            // The header switches to zone level: the icon label and area back button are hidden,
            // and the zone back button is shown, which is what onBackPressed checks.
            iconLabelLinearLayout.setVisibility(View.GONE);
            selectedAreaBackButton.setVisibility(View.INVISIBLE);
            selectedZoneBackButton.setVisibility(View.VISIBLE);

            // Storing the zone is what reservation and notify taps read later.
            SharedPref.storeB2cLocation(getContainerActivity(), zone);
            // The gray button shows the loading label and the count is blanked until the monitors
            // report for this zone.
            grayOutConfirmReservationTextView.setText(getString(R.string.reserve_button_loading));
            availableBayNumber.setText("");

            showAvailableBayNumberLayout();
            try {
                // The reference location id is passed only when it is non-empty. Any exception
                // here, for example a missing id, falls back to monitoring without one.
                if (zone.getReferenceLocationId().length() > 0) {
                    firebaseConsole.getB2cApi().monitorBayAvailability(zone.getLocationId(), zone.getReferenceLocationId(), this);
                } else {
                    firebaseConsole.getB2cApi().monitorBayAvailability(zone.getLocationId(), null, this);

                }
            }
            catch (Exception e){
                firebaseConsole.getB2cApi().monitorBayAvailability(zone.getLocationId(), null, this);

            }
            firebaseConsole.getB2cApi().monitorIsOperatingHour(zone.getLocationId(), null, this);
            firebaseConsole.getB2cApi().monitorCharges(zone.getLocationId(), this);

            selectedLocationTextView.setText(area.getName() + "\n" + zone.getLocationName());
            selectedLocationTextView.setTextColor(getContainerActivity().getResources().getColor(R.color.parkeasyBgblue));

            selectedLocationTextView.setTypeface(Typeface.DEFAULT);
            // The first info line decides the whole block. If it is non-empty, the lines are
            // joined with <br/> and rendered as HTML, so ["Level 2", "Gate B"] shows on two lines.
            // If it is empty, the block is hidden and the title gets a 16 dp bottom margin.
            String locationDescription1 = zone.getZoneInfo1()[0];
            int bottomMargin = 0;
            if (locationDescription1.length() > 0) {
                selectedLocationDescriptionTextView1.setVisibility(View.VISIBLE);
                for (int i = 1; i < zone.getZoneInfo1().length; i++) {
                    locationDescription1 = locationDescription1 + "<br/>" + zone.getZoneInfo1()[i];
                }
                selectedLocationDescriptionTextView1.setText((Html.fromHtml(locationDescription1)));
            } else {
                selectedLocationDescriptionTextView1.setVisibility(View.GONE);
                bottomMargin = Converter.convertDpToPixel(getContainerActivity().getResources(), 16);
            }
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) selectedLocationTextView.getLayoutParams();
            marginLayoutParams.bottomMargin = bottomMargin;
            selectedLocationTextView.requestLayout();
            // The second info block is always joined and shown the same way, with no empty check.
            String locationDescription2 = zone.getZoneInfo2()[0];
            for (int i = 1; i < zone.getZoneInfo2().length; i++) {
                locationDescription2 = locationDescription2 + "<br/>" + zone.getZoneInfo2()[i];
            }
            selectedLocationDescriptionTextView2.setText((Html.fromHtml(locationDescription2)));
            locationPickerLinearLayout.setBackgroundResource(android.R.color.transparent);

            if(selectingLocationLinearLayout.getVisibility() == View.VISIBLE){
                selectingLocationLinearLayout.setVisibility(View.GONE);
                selectedLocationLinearLayout.setVisibility(View.VISIBLE);
            }

            // The placeholder goes up first, and then the zone photo is read from the image
            // database without blocking.
            setZoneImage(null,null);
            PhotoDatabaseHelper photoDatabaseHelper = PhotoDatabaseHelper.getInstance(getContainerActivity(), "ParkeasyBayImages");
            photoDatabaseHelper.readAsync(zone.getZoneImageId(), new AsyncResult<Photo>() {
                @Override
                public void onComplete(Photo photo) {
                    if(photo != null){

                        // The photo is used only if its id still matches this zone's image id.
                        if(photo.getId().equals(zone.getZoneImageId())) {
                            setZoneImage(photo.getBitmap(), area);
                        }
                    } else {
                        ZoneDataManager zoneDataManager = ZoneDataManager.getInstance(getContainerActivity().getApplication());
                        // With nothing stored, the image is downloaded and then read back
                        // synchronously. If the read returns null, the placeholder stays.
                        zoneDataManager.downloadZoneImage(zone, new AsyncResult<Result<String>>() {
                            @Override
                            public void onComplete(Result<String> fetchResult) {
                                if(fetchResult.isSuccess()){
                                    Photo photo = photoDatabaseHelper.read(zone.getZoneImageId());
                                    if(photo != null){
                                        setZoneImage(photo.getBitmap(), area);
                                    }
                                }
                            }
                        });
                    }
                }
            });

            // The magnifier opens the same gallery as the image, and it also logs the zone, the
            // bay count and the last known GPS coordinate.
            magnifierIcon.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MallImageGalleryActivity.class);
                    intent.putExtra("Title", area.getName() + " - " + selectedZone.getLocationName());
                    intent.putExtra("ImageId", selectedZone.getZoneImageId());
                    intent.putExtra("ZoneId", selectedZone.getLocationId());
                    intent.putExtra("WhichPage", "B2C_Page");
                    intent.putExtra("Latitude", selectedZone.getEntranceCoordinate().getLatitude());
                    intent.putExtra("Longitude", selectedZone.getEntranceCoordinate().getLongitude());
                    startActivity(intent);

                    MixPanel.addParameter("LocationId", zone.getLocationId());
                    MixPanel.addParameter("BayAvailability", String.valueOf(totalAvailableBay));
                    MixPanel.addParameter("GPSLocation", LocationHelper.getLastKnownCoordinate(getActivity()).toString());
                    MixPanel.track(getActivity(), MixPanel.BasicEventName.B2C_PAGE_VIEW_MAP);
                }

            });

            // The selection event carries the charges last drawn, which may belong to the zone
            // selected before, until this zone's charges arrive.
            MixPanel.addParameter("MallId", zone.getLocationId());
            MixPanel.addChargesAsProps(lastWrittenCharges);
            MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.SELECTED_MALL);

            if (availableBayNumber.getText().equals("0")) {

                MixPanel.addParameter("MallId", zone.getLocationId());
                MixPanel.addChargesAsProps(lastWrittenCharges);
                MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.ZERO_AV_BAY);

            }



            // Runs only when the list is open. operatingState and totalAvailableBay still hold the
            // last values delivered, which may come from the previous zone until the new monitors
            // report. The live button shows only for open with more than 0 bays.
            if (locationSelectingContentLinearLayout.getVisibility() != View.GONE) {

                int bay = totalAvailableBay;
                if (operatingState && bay > 0) {
                    confirmReservationRelativeLayout.setVisibility(View.VISIBLE);
                    grayOutConfirmReservationButton.setVisibility(View.INVISIBLE);
                } else {
                    confirmReservationRelativeLayout.setVisibility(View.GONE);
                    grayOutConfirmReservationButton.setVisibility(View.VISIBLE);
                }

                LayoutTransition layoutTransition  = new LayoutTransition();
                layoutTransition.setDuration(500);
                // Collapsing the list content is what later calls to onZoneSelecting check to
                // decide whether a zone is showing.
                locationSelectingContentLinearLayout.setVisibility(View.GONE);

                Handler h = new Handler(Looper.getMainLooper());
                // Zone info and the watermark appear 750 ms after the list collapses.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(zone == null && recoverSubscribeNotificationLayout){
                            recoverSubscribeNotificationLayout = false;
                            showSubscribeNotificationButton();
                        }

                        // Zone info is shown only if a zone is still selected when the delay ends.
                        // Returning to the area list within 750 ms clears selectedZone and keeps
                        // the info hidden, while the watermark is shown either way.
                        if(selectedZone!=null){
                            zoneInfoLayout.setVisibility(View.VISIBLE);
                        }
                        watermarkBackgroundImage.setVisibility(View.VISIBLE);
                    }
                }, 750);
            }
        }
    }

    /**
     * Returns the page to location choosing. If the list content is collapsed (a zone is showing),
     * it hides the reserve buttons, zone info, watermark, pricing box and notify row and rebuilds
     * the list. Otherwise it goes through onZoneSelected(null, null), which rebuilds the list the
     * same way.
     */
    private void onZoneSelecting(){

        if(locationSelectingContentLinearLayout.getVisibility() == View.GONE) {


            //Hide reserve button
            confirmReservationRelativeLayout.setVisibility(View.INVISIBLE);
            grayOutConfirmReservationButton.setVisibility(View.INVISIBLE);


            // The stored country filter, when present, decides which list is built.
            if(SharedPref.getFilteredCountry(getContainerActivity())!=null){
                inflateLocationListWithFilteredCountry(SharedPref.getFilteredCountry(getContainerActivity()));
            }else{
                inflateAreaList();
            }

            zoneInfoLayout.setVisibility(View.INVISIBLE);
            watermarkBackgroundImage.setVisibility(View.INVISIBLE);

            expandableInfoBox.setVisibility(View.INVISIBLE);
            if (getNotifyLinearLayout.getVisibility() == View.VISIBLE) {
                recoverSubscribeNotificationLayout = true;
                hideSubscribeNotificationButton();
            }


        } else {
            onZoneSelected(null, null);
        }

    }


}
