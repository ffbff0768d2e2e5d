/*
 * Shows the end-of-session summary for a parking reservation passed in the launching intent, and
 * collects a star rating plus feedback reasons before submitting them. onCreate checks login and
 * the reservation, fills the elapsed time and a four-row price table, and wires the rating bar and
 * submit button. Changing the rating opens a checklist popup; picking its last entry swaps to a
 * free-text popup, and both popups write their result into the shared feedbacks list. Submit sends
 * the rating and that list through the user object and closes the screen.
 */
package com.telvono.parkeasy_android;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.config.TimerConfig;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.ExtendedAppCompatActivity;
import com.telvono.parkeasy_android.custom_view.b2c_listviewadapter.B2CFeedback;
import com.telvono.parkeasy_android.custom_view.b2c_listviewadapter.FeedBackListViewAdapter;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.enums.LocationServiceTypes;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.utils.Converter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads everything from the Reservation parcel under the key "Reservation"; the rating and
 * feedback state live in fields so the popup callbacks and the submit handler share them.
 */
public class HourlyChargeFeedbackActivity extends ExtendedAppCompatActivity {

    /**
     * Reasons sent on submit; each Done or OK press replaces the list rather than adding to it.
     */
    List<String> feedbacks= new ArrayList<>();
    /**
     * Last text typed into the free-text popup.
     */
    String otherComment;
    private static final String TAG = "HourlyChargeFeedbackActivity";
    FeedBackListViewAdapter feedbackAdapter;
    /**
     * Both popups are created on first use and then reused, with a fresh content view set each
     * time they open.
     */
    PopupWindow popup_feedback_listview, popup_feedback_editText;

    TextView toolbarTitle;
    TextView areaZoneTextView;
    TextView timeElapsedTextView;
    TextView energyAddedTextView;

    TextView reservationFeeColumn1;
    TextView reservationFeeColumn2;
    TextView hourlyChargeFeeColumn1;
    TextView hourlyChargeFeeColumn2;
    TextView energyChargeFeeColumn1;
    TextView energyChargeFeeColumn2;
    TextView totalHourlyChargeColumn1;
    TextView totalHourlyChargeColumn2;

    ListView priceBreakdownListView;

    RatingBar ratingBar;
    Button submitFeedbackButton;
    /**
     * The options of the checklist last shown, kept so Cancel in the text popup can reopen the
     * same list.
     */
    String[] temp_message;

    Reservation reservation;
    AuthManager authManager;
    User user;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hourly_charge_summary);

        toolbarTitle = (TextView) findViewById(R.id.custom_toolbar_title);
        areaZoneTextView = (TextView) findViewById(R.id.time_elapsed_mall_name_textview);
        timeElapsedTextView = (TextView) findViewById(R.id.rsvp_time);
        energyAddedTextView = (TextView) findViewById(R.id.energy_added);

        reservationFeeColumn1 = (TextView) findViewById(R.id.price_list_row1_column1);
        reservationFeeColumn2 = (TextView) findViewById(R.id.price_list_row1_column2);
        hourlyChargeFeeColumn1 = (TextView) findViewById(R.id.price_list_row2_column1);
        hourlyChargeFeeColumn2 = (TextView) findViewById(R.id.price_list_row2_column2);
        energyChargeFeeColumn1 = (TextView) findViewById(R.id.price_list_row3_column1);
        energyChargeFeeColumn2 = (TextView) findViewById(R.id.price_list_row3_column2);
        totalHourlyChargeColumn1 = (TextView) findViewById(R.id.price_list_row4_column1);
        totalHourlyChargeColumn2 = (TextView) findViewById(R.id.price_list_row4_column2);

        priceBreakdownListView = (ListView) findViewById(R.id.price_table);

        ratingBar = (RatingBar) findViewById(R.id.reservation_feedback_rating_bar);
        submitFeedbackButton = (Button) findViewById(R.id.reservation_feedback_submit_button);
        // Fields are looked up first so the branches below can fill or clear them.
        reservation = (Reservation) getIntent().getExtras().getParcelable("Reservation");
        toolbarTitle.setText("Session Ended");

        //for Reservation Fee
        reservationFeeColumn1.setText("Confirmation fee");
        // Rows one to three share the gray style; only the totals row below is bold and blue.
        reservationFeeColumn1.setTextColor(ContextCompat.getColor(this, R.color.parkeasyIcongray));
        reservationFeeColumn2.setTextColor(ContextCompat.getColor(this, R.color.parkeasyIcongray));

        hourlyChargeFeeColumn1.setText("Stay duration charges");
        hourlyChargeFeeColumn1.setTextColor(ContextCompat.getColor(this, R.color.parkeasyIcongray));
        hourlyChargeFeeColumn2.setTextColor(ContextCompat.getColor(this, R.color.parkeasyIcongray));

        energyChargeFeeColumn1.setText("Energy charges");
        energyChargeFeeColumn1.setTextColor(ContextCompat.getColor(this, R.color.parkeasyIcongray));
        energyChargeFeeColumn2.setTextColor(ContextCompat.getColor(this, R.color.parkeasyIcongray));

        totalHourlyChargeColumn1.setText("Total charges");
        totalHourlyChargeColumn1.setTypeface(totalHourlyChargeColumn1.getTypeface(), Typeface.BOLD);
        totalHourlyChargeColumn1.setTextColor(ContextCompat.getColor(this, R.color.parkeasyBgblue));
        totalHourlyChargeColumn2.setTypeface(totalHourlyChargeColumn2.getTypeface(), Typeface.BOLD);
        totalHourlyChargeColumn2.setTextColor(ContextCompat.getColor(this, R.color.parkeasyBgblue));

        // Only a logged-in user with a reservation gets the summary; otherwise a toast is shown
        // and the screen finishes.
        authManager = AuthManagerImpl.getInstance(this);
        if (authManager.isLoggedIn()) {
            if (reservation == null) {
                Toast.makeText(this, "Invalid reservation", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // The user must be loaded before updatePriceWithDescription, which calls it to
                // record the charge, and before the submit handler uses it.
                user = UserManager.getInstance(this).getUser(authManager.getAuthSession());

                areaZoneTextView.setText(reservation.getLocation().getAreaName());

                // Timestamps are in milliseconds, as the TimerConfig.HOUR thresholds show.
                Long timeElapsed = reservation.getEndSessionTimestamp()
                        - reservation.getActivationTimestamp();
                // Minutes and seconds always appear; the hour and day parts are prefixed only past
                // the thresholds below.
                Converter.Time string = Converter.convert(timeElapsed);
                String time = string.getMinute() + "m " + string.getSecond()+"s";
                // Hours are prepended from one hour on: exactly 3,600,000 ms and 90 minutes
                // (5,400,000 ms) both get the hour prefix.
                if(timeElapsed >= TimerConfig.HOUR)
                    time = string.getHour() + "h " + time;
                // Days are prepended from 24 hours on, so the string grows from "m s" to "h m s"
                // to "d h m s".
                if( timeElapsed >= 24*TimerConfig.HOUR)
                    time = string.getDay() + "d " + time;
                timeElapsedTextView.setText(time);

                // Runs once on open, so the credit debit inside it is written each time this
                // screen is created.
                updatePriceWithDescription();
                ratingBar
                        .setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                            @Override
                            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                                // Ratings above 2.5 count as positive: 3, 3.5 and higher get the
                                // improvement list, while 2.5 or lower get the problem list. The
                                // last option in both lists is "Other", which the checklist treats
                                // as the free-text entry.
                                if (rating > 2.5) {
                                    oneButtonFeedbackListViewPopup("No improvement needed",
                                            "More zone options", "Hard to find bay",
                                            "App is hard to use", "Pay parking ticket in app",
                                            "Can select booking time", "Barrier is slow",
                                            "Other");
                                } else {
                                    oneButtonFeedbackListViewPopup("Cannot unlock bay",
                                            "Could not find bay",
                                            "Hard to use", "Someone parked at my spot",
                                            "Bad location", "Just testing",
                                            "Other");
                                }
                            }
                        });
                submitFeedbackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Analytics are sent only for a non-zero rating, but the feedback submit
                        // below runs either way.
                        if (ratingBar.getRating() != 0){
                            MixPanel.addReservationAsProp(reservation);
                            // Stars is sent as the float's string form, for example "4.0".
                            MixPanel.addParameter("Stars", String.valueOf(ratingBar.getRating()));
                            if(feedbacks.size() != 0){
                                // The list is copied into an array because appendParameter takes
                                // an array of values.
                                String[] temp_array = new String[feedbacks.size()];
                                feedbacks.toArray(temp_array);
                                MixPanel.appendParameter("Feedback", temp_array);
                            }
                            MixPanel.track(
                                    HourlyChargeFeedbackActivity.this,
                                    MixPanel.BasicEventName.SUCCESS_PARK_FEEDBACK
                            );
                        }
                        // Sends whatever feedbacks holds at this moment: the Done selections, the
                        // typed comment, or an empty list if no popup was confirmed.
                        user.submitFeedback(null, ratingBar.getRating(), reservation, feedbacks);
                        finish();
                    }

                });

                // Tracks that the summary was viewed, separate from the feedback event sent on
                // submit.
                MixPanel.addReservationAsProp(reservation);
                MixPanel.track(this, MixPanel.BasicEventName.HOURLY_CHARGE_SUMMARY);
            }
        } else {
            Toast.makeText(this, "User not logged in", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    /**
     * Reads the charge figures from the reservation, records the total as a debit, and writes the
     * price table and energy row.
     */
    private void updatePriceWithDescription() {

        //Text View is in the UI Thread
        //Need to put that inside ui thread

        final double reservationPrice = reservation.getPriceInfo().getReservationPrice();
        final double totalCombineHourlyCharges = reservation.getTotalCombineHourlyCharges();
        final double energyCharges = reservation.getEnergyCharges();
        final double  stayDurationCharges = reservation.getParkingCharges();
        final double energyAddedInKwh = reservation.getEnergyAddedInKwh();
        // The total is passed as a negative number so the balance manager records it as a cost.
        user.getCreditBalanceManager().writeTransactionCost(-totalCombineHourlyCharges);
        // When called from onCreate on the UI thread this runs straight away; the values are
        // captured as finals for the runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Each figure is rounded to two decimals, so 12.345 becomes "12.35" in a dot
                // locale.
                String reservationPriceString = String.format("%.2f",reservationPrice);
                String stayDurationCharges_String = String.format("%.2f",stayDurationCharges);
                String totalCombineHourlyChargesString = String.format("%.2f", totalCombineHourlyCharges);
                String energyAddedInKwhString = String.format("%.2f", energyAddedInKwh);
                // String.format uses the default locale, which may give "12,50"; the credit
                // strings are normalised to "12.50".
                if (reservationPriceString.contains(",")) {
                    reservationPriceString = reservationPriceString.replace(",","."); // replaces all occurrences of "," with "."
                }

                if (stayDurationCharges_String.contains(",")) {
                    stayDurationCharges_String = stayDurationCharges_String.replace(",","."); // replaces all occurrences of "," with "."
                }

                if (totalCombineHourlyChargesString.contains(",")) {
                    totalCombineHourlyChargesString = totalCombineHourlyChargesString.replace(",","."); // replaces all occurrences of "," with "."
                }
                reservationFeeColumn2.setText(reservationPriceString + " credits");
                hourlyChargeFeeColumn2.setText(stayDurationCharges_String + " credits");
                // Only EV-charging reservations show an energy charge and kWh; any other service
                // type shows dashes in both places.
                if (reservation.getLocationServiceType().equalsIgnoreCase((LocationServiceTypes.EV_CHARGING.getType())))
                {
                    // Formatted and comma-normalised in one step, so 3.5 shows as "3.50 credits".
                    energyChargeFeeColumn2.setText(String.format("%.2f", energyCharges).replace(",", ".") + " credits");
                    energyAddedTextView.setText(energyAddedInKwhString + " kwh");
                }
                else
                {
                    energyChargeFeeColumn2.setText("-");
                    energyAddedTextView.setText("-");
                }
                totalHourlyChargeColumn2.setText(totalCombineHourlyChargesString+ " credits");
            }
        });
    }


    /**
     * Builds a fresh checklist from the given options, all unticked, so reopening it drops earlier
     * ticks.
     */
    public void oneButtonFeedbackListViewPopup(String... message) {
        temp_message = message;
        LayoutInflater inflater = (LayoutInflater) HourlyChargeFeedbackActivity.this
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.popup_b2c_feedback_listview,
                null);

        // Created only once; later calls keep the same window and swap its content via
        // setContentView.
        if(popup_feedback_listview == null){
            popup_feedback_listview = new PopupWindow(layout,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        popup_feedback_listview.setTouchable(true);
        popup_feedback_listview.setFocusable(true);
        popup_feedback_listview.setOutsideTouchable(false);
        popup_feedback_listview.setContentView(layout);

        popup_feedback_listview.showAtLocation(layout, Gravity.CENTER, 0, 0);

        Button button_done = (Button) layout
                .findViewById(R.id.button1);
        // The list view comes from the newly inflated layout, so every call gets its own adapter.
        final ListView feedbackListView = (ListView) layout.findViewById(R.id.b2c_feedback_listview);

        ArrayList<B2CFeedback> feedbackTextList = new ArrayList<>();

        for (String i : message) {
            feedbackTextList.add(new B2CFeedback(i , false));
        }

        feedbackListView.setAdapter(feedbackAdapter = new FeedBackListViewAdapter(this, feedbackTextList));

        // The callback receives the clicked position; only the last position, the "Other" entry,
        // is handled here.
        feedbackAdapter.setOnItemClickListener(new AsyncResult<Integer>() {
            @Override
            public void onComplete(final Integer position) {
                //if the last item ie the edit text is ticked
                if (position==feedbackAdapter.getCount()-1){
                    //uncheck all the other items
                    for (int i =0; i<feedbackAdapter.getCount()-1; i++){
                        if (feedbackAdapter.getItem(i).isChecked())
                            feedbackAdapter.getItem(i).setChecked(false);
                    }
                    // The list is closed before the text popup opens, so only one popup shows at a
                    // time.
                    popup_feedback_listview.dismiss();
                    twoButtonFeedbackEditTextPopup(new AsyncResult<Boolean>(){
                        @Override
                        public void onComplete(Boolean result) {
                            // Marks "Other" ticked only when the text popup reports a non-empty
                            // comment, and unticked on Cancel.
                            feedbackAdapter.getItem(position).setChecked(result);
                            feedbackAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        // The button label is set in code rather than taken from the layout.
        button_done.setText("Done");
        button_done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup_feedback_listview.dismiss();
                // The loop stops before the last item, so "Other" is never collected here; its
                // text reaches feedbacks only through the OK button of the text popup.
                feedbacks = new ArrayList<>();
                for (int i =0; i<feedbackAdapter.getCount()-1; i++){
                    if (feedbackAdapter.getItem(i).isChecked())
                        feedbacks.add(feedbackAdapter.getItem(i).getFeedBackText());
                }
            }
        });
    }

    /**
     * Shows the free-text popup and reports back through result: true once a non-empty comment is
     * confirmed, false on Cancel.
     */
    public void twoButtonFeedbackEditTextPopup(final AsyncResult<Boolean> result) {
        LayoutInflater inflater = (LayoutInflater) HourlyChargeFeedbackActivity.this
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        final View layout = inflater.inflate(R.layout.popup_b2c_feedback_edittext, null);
        // Like the checklist popup, created on first use and reused afterwards with the new
        // layout.
        if(popup_feedback_editText == null ){
            popup_feedback_editText = new PopupWindow( layout,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }

        popup_feedback_editText.setTouchable(true);
        popup_feedback_editText.setFocusable(true);
        popup_feedback_editText.setOutsideTouchable(false);
        popup_feedback_editText.setContentView(layout);

        popup_feedback_editText.showAtLocation(layout, Gravity.CENTER, 0, 0);

        final EditText editText = (EditText) layout.findViewById(R.id.b2c_feedback_editText);

        Button button_Ok = (Button) layout.findViewById(R.id.button1);

        button_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismissing, while the layout is still attached to
                // the window.
                com.telvono.parkeasy_android.os.System.hideKeyboard(HourlyChargeFeedbackActivity.this, layout);
                popup_feedback_editText.dismiss();
                otherComment = editText.getText().toString();
                // An empty comment sends no callback, leaving "Other" unticked in the list.
                if (otherComment.length() > 0) {
                    result.onComplete(true);
                }
                // After OK, feedbacks holds only the typed comment, or nothing when it is empty. The
                // list is not reopened, so that stays the submitted feedback unless a rating
                // change brings the list back and Done is pressed.
                feedbacks = new ArrayList<>();
                if (otherComment.length() > 0)
                    feedbacks.add(otherComment);
            }
        });

        // Cancel unticks "Other", then reopens the checklist with the stored options so the user
        // can choose again.
        Button button_Cancel = (Button) layout.findViewById(R.id.button2);

        button_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.telvono.parkeasy_android.os.System.hideKeyboard(HourlyChargeFeedbackActivity.this, layout);
                popup_feedback_editText.dismiss();
                // This runs before the list is rebuilt, so it updates the old adapter, which the
                // rebuilt list then replaces.
                result.onComplete(false);
                oneButtonFeedbackListViewPopup(temp_message);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Open popups are dismissed before the activity goes, so their windows are not left
        // attached to a destroyed activity.
        if (popup_feedback_listview != null)
            popup_feedback_listview.dismiss();
        if (popup_feedback_editText != null)
            popup_feedback_editText.dismiss();
        super.onDestroy();
    }



}
