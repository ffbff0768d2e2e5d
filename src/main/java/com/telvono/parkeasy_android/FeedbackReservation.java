/*
 * Runs the screen shown after a parking reservation ends, picking one of two layouts from the
 * "Helpline" intent extra: a failure screen with call and dismiss buttons, or a success screen
 * with credit spent, a star rating and a submit button. On the success screen, each rating change
 * opens a pop-up list of options. Done copies the checked options into feedbacks, while the last
 * option opens a free-text pop-up whose saved text replaces feedbacks. The two pop-ups share
 * feedbacks, temp_message and feedbackAdapter and can reopen each other. Submit reads the final
 * rating and feedbacks, reports them, and closes the screen.
 */
package com.telvono.parkeasy_android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.ExtendedAppCompatActivity;
import com.telvono.parkeasy_android.custom_view.b2c_listviewadapter.B2CFeedback;
import com.telvono.parkeasy_android.custom_view.b2c_listviewadapter.FeedBackListViewAdapter;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;

import java.util.ArrayList;
import java.util.List;

public class FeedbackReservation extends ExtendedAppCompatActivity {

    private static final String TAG = "FeedbackReservation";

    Button submitFeedbackButton;
    Button callButton;
    Button dismissButton;
    RatingBar ratingBar;
    TextView creditSpent;
    /**
     * Read from the "Reservation" parcelable extra; the success path dereferences it for the
     * price, so that path needs the extra present.
     */
    Reservation reservation;
    TextView toolbar_title;

    // User's checked options, submitted together with the rating
    List<String> feedbacks = new ArrayList<>();
    /**
     * Replaced on every showing of the list pop-up; the Done and last-item handlers always read
     * the adapter of the latest showing.
     */
    FeedBackListViewAdapter feedbackAdapter;

    /**
     * Both pop-up windows are created on first use and then reused; each showing gives them a
     * freshly inflated layout through setContentView.
     */
    PopupWindow popup_feedback_listview;
    PopupWindow popup_feedback_editText;

    /**
     * Holds the raw text of the last free-text save, before the blank check.
     */
    String otherComment;

    /**
     * The option set last shown, kept so the free-text pop-up can reopen the same list after a
     * cancel or a blank save.
     */
    String[] temp_message;


    /**
     * Android Callbacks
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        reservation = getIntent().getParcelableExtra("Reservation");

        // Defaults to false, so an intent without the extra gets the success layout.
        boolean helpline = getIntent().getBooleanExtra("Helpline", false);

        if(helpline) {
            setContentView(R.layout.activity_feedback_reservation_fail);
            this.callButton = (Button)findViewById(R.id.reservation_feedback_call_button);
            this.dismissButton = (Button)findViewById(R.id.reservation_feedback_dismiss_button);

            callButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Hands a fixed helpline number to the app's dialer helper; the screen stays
                    // open.
                    com.telvono.parkeasy_android.os.System.openDialer(FeedbackReservation.this, "+60123456789");
                }
            });

            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        } else {
            setContentView(R.layout.activity_feedback_reservation_success);
            ratingBar = (RatingBar)findViewById(R.id.reservation_feedback_rating_bar);
            submitFeedbackButton = (Button)findViewById(R.id.reservation_feedback_submit_button);
            creditSpent = (TextView)findViewById(R.id.reservation_feedback_credit_spent);
            // shown negated as credit spent
            creditSpent.setText(String.valueOf(-reservation.getPriceInfo().getReservationPrice()));

            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float v, boolean fromUser) {
                    // Picks the option set by star value: 3.0 goes to the first list and 2.5 or
                    // lower to the second. Both lists end with "Other", which the list pop-up
                    // treats specially as the last item. Every rating change reopens the pop-up
                    // with a new, unchecked adapter.
                    if(v > 2.5) {
                        String[] temp;
                        temp = new String[] {
                                "No improvement needed",
                                "More zone options",
                                "Hard to find bay",
                                "App is hard to use",
                                "Pay parking ticket in app",
                                "Can select booking time",
                                "Barrier is slow",
                                "Other",
                        };
                        oneButtonFeedbackListViewPopup(temp);
                    } else {
                        String[] temp = {
                                "Cannot unlock bay",
                                "Could not find bay",
                                "Hard to use",
                                "Someone parked at my spot",
                                "Bad location",
                                "Just testing",
                                "Other",
                        };
                        oneButtonFeedbackListViewPopup(temp);
                    }
                }
            });

            submitFeedbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    User user;
                    // Without a session nothing is reported or submitted, but the screen still
                    // closes below.
                    AuthSession authSession = AuthManagerImpl.getInstance(FeedbackReservation.this).getAuthSession();
                    if(authSession != null) {
                        user = UserManager.getInstance(FeedbackReservation.this).getUser(authSession);
                        // A rating of 0 means no star was chosen; the analytics event is then
                        // skipped, though the feedback submit below still runs with rating 0.
                        if(ratingBar.getRating() != 0) {
                            MixPanel.addReservationAsProp(reservation);
                            MixPanel.addParameter("Stars", String.valueOf(ratingBar.getRating()));
                            // The "Feedback" parameter is only appended when at least one option
                            // or comment was collected.
                            if (feedbacks.size()!=0) {
                                String[] temp = new String[feedbacks.size()];
                                feedbacks.toArray(temp);
                                MixPanel.appendParameter("Feedback", temp);
                            }
                            MixPanel.track(FeedbackReservation.this, MixPanel.BasicEventName.SUCCESS_PARK_FEEDBACK);
                        }

                        // Sends the current feedbacks, which are the checked options from the last
                        // Done or the single saved comment, whichever happened last.
                        user.submitFeedback(null,
                                ratingBar.getRating(),
                                reservation,
                                feedbacks);
                    }
                    finish();
                }
            });
        }

        // Both layouts must contain toolbar_b2c and custom_toolbar_title, because this code runs
        // for either branch.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_b2c);

        toolbar.setNavigationIcon(R.drawable.back_button_white);

        setSupportActionBar(toolbar);

        // The built-in title is hidden so that only the custom title view below shows text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        toolbar_title = (TextView)findViewById(R.id.custom_toolbar_title);

        if(helpline) {
            toolbar_title.setText("Parking Fail");
        } else {
            toolbar_title.setText("Parking Successful");
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Tags later analytics events from this screen with the page name.
        MixPanel.superProperties(this, "Page", "FeedbackReservation");
    }

    /**
     * Shows a pop-up listing the given feedback options, with a Done button
     * @param temp_message the options to list; the last one opens a free-text comment pop-up
     */
    public void oneButtonFeedbackListViewPopup(String... temp_message) {
        this.temp_message = temp_message;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // A new layout is inflated on every call, so no list views or checked states carry over
        // from an earlier showing.
        View layout = layoutInflater.inflate(R.layout.popup_b2c_feedback_listview, null);
        if(popup_feedback_listview == null) {
            popup_feedback_listview = new PopupWindow(
                    layout,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window tolken
        popup_feedback_listview.setTouchable(true);
        // Focusable with outside touches off, so input goes to the pop-up until one of its buttons
        // dismisses it.
        popup_feedback_listview.setFocusable(true);
        popup_feedback_listview.setOutsideTouchable(false);
        popup_feedback_listview.setContentView(layout);
        popup_feedback_listview.showAtLocation(layout, Gravity.CENTER, 0, 0);

        Button button = (Button) layout.findViewById(R.id.button1);

        ListView listView = (ListView)layout.findViewById(R.id.b2c_feedback_listview);

        List<B2CFeedback> feedbackItems = new ArrayList<>();

        // Every option starts unchecked; earlier choices survive only in feedbacks, until the next
        // Done rebuilds it.
        for(int i=0; i<temp_message.length; i++) {
            feedbackItems.add(new B2CFeedback(temp_message[i], false));
        }

        feedbackAdapter = new FeedBackListViewAdapter(this, feedbackItems);

        listView.setAdapter(feedbackAdapter);
        // Only a click on the last position is acted on here.
        feedbackAdapter.setOnItemClickListener( new AsyncResult<Integer>() {
            @Override
            public void onComplete(Integer position) {

                // With the 8-item list, position 7 ("Other") matches count - 1 = 7.
                if(position == feedbackAdapter.getCount()-1) {
                    Log.d(TAG, "Last item selected");
                    // clear every other checked option
                    for(int i=0; i<feedbackAdapter.getCount()-1; i++) {
                        Log.d(TAG, "feedbackadapter: "+ feedbackAdapter.toString() + " index: " + i + " is checked? " + feedbackAdapter.getItem(i).isChecked());

                        if(feedbackAdapter.getItem(i).isChecked()) {
                            Log.d(TAG, "checked option index: " + i);
                            feedbackAdapter.getItem(i).setChecked(false);
                        }
                    }

                    // The list is closed before the text pop-up opens. The text pop-up reopens the
                    // list on cancel or on a blank save.
                    popup_feedback_listview.dismiss();
                    twoButtonFeedbackEditTextPopup( new AsyncResult<Boolean>() {
                        @Override
                        public void onComplete(Boolean existence) {
                            // Save reports true and Cancel reports false, which sets the "Other"
                            // row's checked state to match.
                            feedbackAdapter.getItem(position).setChecked(existence);
                            feedbackAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        button.setText("Done");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup_feedback_listview.dismiss();
//                要素をリセットして、今選択された要素だけを追加し直す
                feedbacks = new ArrayList<>();

                Log.d(TAG, "feedback adapter count: " + feedbackAdapter.getCount());
                // The loop stops before the last item, so the "Other" label itself is never added;
                // for 7 options, indices 0 to 5 are read. Pressing Done after a saved comment
                // replaces that comment with the checked options.
                for(int i=0; i<feedbackAdapter.getCount()-1; i++) {
                    Log.d(TAG, "feedbackadapter: "+ feedbackAdapter.toString() + " index: " + i + " is checked? " + feedbackAdapter.getItem(i).isChecked());
                    if(feedbackAdapter.getItem(i).isChecked()) {
                        Log.d(TAG, "checked option index: " + i);
                        feedbacks.add(feedbackAdapter.getItem(i).getFeedBackText());
                    }
                }
            }
        });
    }

    /**
     * Shows a free-text comment pop-up. Through didUserInput it reports true for a non-blank save
     * and false for a cancel. A blank save calls neither and reopens the list.
     */
    public void twoButtonFeedbackEditTextPopup(AsyncResult<Boolean> didUserInput) {

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popup_b2c_feedback_edittext, null);
        if(popup_feedback_editText == null) {
            popup_feedback_editText = new PopupWindow(
                    layout,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window tolken
        popup_feedback_editText.setTouchable(true);
        popup_feedback_editText.setFocusable(true);
        popup_feedback_editText.setOutsideTouchable(false);
        popup_feedback_editText.setContentView(layout);
        popup_feedback_editText.showAtLocation(layout, Gravity.CENTER, 0, 0);

        // Read from this showing's freshly inflated layout, so the field starts empty each time.
        final EditText comment = (EditText) layout.findViewById(R.id.b2c_feedback_editText);

        Button button1 = (Button) layout.findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the pop-up goes away, using the pop-up layout as
                // the reference view.
                com.telvono.parkeasy_android.os.System.hideKeyboard(FeedbackReservation.this, layout);
                popup_feedback_editText.dismiss();
                otherComment = comment.getText().toString();
//        check for blank
                if(otherComment.trim().length() > 0) {
                    // Reported before feedbacks is replaced, so the list's "Other" row is marked
                    // checked.
                    didUserInput.onComplete(true);
                    // Saving replaces the whole feedback list with just this comment.
                    feedbacks = new ArrayList<>();
                    feedbacks.add(otherComment);
                } else {
                    // A blank save leaves feedbacks unchanged and shows the same options again,
                    // all unchecked.
                    oneButtonFeedbackListViewPopup(temp_message);
                }
            }
        });

        Button button2 = (Button) layout.findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.telvono.parkeasy_android.os.System.hideKeyboard(FeedbackReservation.this, layout);
                popup_feedback_editText.dismiss();
                // Cancel leaves feedbacks unchanged and then returns to the same option list.
                didUserInput.onComplete(false);
                oneButtonFeedbackListViewPopup(temp_message);
            }
        });
    }

}
