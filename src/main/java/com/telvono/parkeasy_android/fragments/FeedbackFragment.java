/*
 * Collects a rating and a free-text comment and posts them, with device and app details, to the
 * feedback endpoint for the signed-in user. The user rates either with the rating bar or with five
 * numbered buttons; both write the shared rating field, so whichever is touched last wins.
 * submitFeedback checks the input and builds the request, then shows a progress dialog. Every
 * response path in onRequestFail and decodeFeedbackResult dismisses that dialog before showing the
 * outcome in a toast. When there is no session, the user is sent to the sign-in screen instead.
 */
package com.telvono.parkeasy_android.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.custom_activities.FragmentActivity;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.fragments.wrapper.ParkeasyFragmentManager;
import com.telvono.parkeasy_android.fragments.wrapper.SignInRequiredFragment;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends SignInRequiredFragment {

    EditText comment;
    Button rating1, rating2, rating3, rating4, rating5, submitButton;
    RatingBar ratingBar;
    /**
     * Chosen rating from 1 to 5, or -1 while nothing has been picked; submitFeedback sends -1 as
     * the text "Did Not Rate".
     */
    int rating = -1;
    boolean ratingSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity rather than through the inflated view, so the
        // fragment's layout must already be attached to the activity, which holds by the time
        // onActivityCreated runs.
        comment = (EditText) getActivity().findViewById(R.id.edittext_comments);
        ratingBar = (RatingBar) getActivity().findViewById(R.id.rating_bar_feedback_fragment);
        submitButton = (Button) getActivity().findViewById(R.id.feedback_submit_button);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // The cast drops the fraction, so 3.5 stars becomes 3. Clearing the bar stores 0,
                // which is sent as "0" when a comment is present.
                rating = (int) v;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedback();
            }
        });

        // The buttons rate1..rate5, found by name as triggerSelectRating finds them, report their
        // taps to it.
        for(int i = 0; i < 5; i++){
            // getIdentifier maps a resource name such as "rate3" (when i = 2) to its generated id
            // in this package.
            int id = getResources().getIdentifier("rate"+(i+1),"id",getActivity().getPackageName());
            getActivity().findViewById(id).setOnClickListener(this::triggerSelectRating);
        }

        //Indicate that fragment has menu
        setHasOptionsMenu(true);
    }

    /**
     * Walks all five rate buttons by name and stores i+1 for the one whose id matches v. It
     * restyles every button, so only the tapped one stays highlighted. Tapping rate4, for example,
     * sets rating to 4 and paints that button white on a blue box, while the other four get grey
     * text in an outlined box.
     */
    public void triggerSelectRating(View v){
        for(int i =0; i < 5; i++){
            String name = "rate"+(i+1);
            int id = getResources().getIdentifier(name,"id",getActivity().getPackageName());
            Button testPressed = (Button)getActivity().findViewById(id);

            if(v.getId() == id){
                ratingSelected = true;
                rating = i+1;

                testPressed.setTextColor(Color.parseColor("#ffffff"));
                testPressed.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.blue_square_box));
            }
            else{
                testPressed.setTextColor(Color.parseColor("#4A4A4A"));
                testPressed.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.white_content_black_line_square_box));
            }
        }
    }


    /**
     * Needs either a non-empty comment or a positive rating. With a comment but no rating, the
     * request still goes out with rating "Did Not Rate". The session is read at tap time, so a
     * user signed out meanwhile is sent to sign-in rather than posting.
     */
    public void submitFeedback(){
        String feedback = comment.getText().toString();

        if (feedback.length() > 0 || rating > 0) {
            Log.d("feedbackFragment", "rating: " + rating);
            Log.d("feedbackFragment", "comment: " + feedback);

            AuthSession authSession = AuthManagerImpl.getInstance(getActivity()).getAuthSession();

            if (authSession != null) {

                // Shown before the request is built; each callback path below dismisses it,
                // including the detached-fragment branches.
                ParkeasyProgressDialog.show(getActivity(), "Submitting your feedback...");

                ParkeasyHttpHandler handler = new ParkeasyHttpHandler(Url.FEEDBACK, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                    @Override
                    public void onRequestSuccess(String rawJsonString) {
                        decodeFeedbackResult(rawJsonString);
                    }
                    @Override
                    public void onRequestFail(Result.Error error) {
                        // Dismissed before the activity check, so the dialog does not stay up
                        // after the fragment has been detached and getActivity() returns null.
                        ParkeasyProgressDialog.dismiss();
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // runOnUiThread puts the toast on the main thread, whichever thread
                        // delivers this callback.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity,"Unable to submit feed back, "+error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                handler.putAuthSession(authSession);
                handler.putParameter("feedback", feedback);


                // The text comparison with "-1" matches only the initial, untouched value of
                // rating.
                if(String.valueOf(rating).equals("-1")) {
                    handler.putParameter("rating", "Did Not Rate");
                } else {
                    handler.putParameter("rating", String.valueOf(rating));
                }

                // E.g. manufacturer "acme" and model "X1" give "ACME X1".
                handler.putParameter("phone_model", Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL);
                handler.putParameter("os_type", "Android");
                handler.putParameter("os_version", Build.VERSION.RELEASE);
                handler.putParameter("app_version", getString(R.string.app_version_name));

                // Sends a POST with a 15000 ms (15 s) timeout. The result arrives later through
                // the callbacks above, so submitFeedback returns before the outcome is known.
                handler.requestMethod(HttpRequestHandler.HttpMethod.POST)
                        .timeout(15000)
                        .makeRequest();

            } else {
                ParkeasyFragmentManager.showFragment(getActivity(), "Sign In");
            }

        }
        else {
            Toast.makeText(getActivity(), "Please fill in the comment or rate us to submit feedback.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the reply as a JSON object and shows its "Message" text for a "Success" status and
     * for any other status alike. If either key is missing, getString throws JSONException and the
     * generic json error toast is shown.
     */
    public void decodeFeedbackResult(String jsonString) {
        JSONObject resultObject = null;
        final Activity activity = getActivity();
        // The fragment may have been detached while the request ran; the dialog is still dismissed
        // so it does not stay on screen.
        if (activity == null) {
            ParkeasyProgressDialog.dismiss();
            return;
        }

        if (jsonString != null) {
            try {
                resultObject = new JSONObject(jsonString);

                String status = resultObject.getString("Status");
                final String message = resultObject.getString("Message");

                if (status.equals("Success")) {
                    ParkeasyProgressDialog.dismiss();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else  {
                    ParkeasyProgressDialog.dismiss();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }


            } catch (JSONException e) {
                ParkeasyProgressDialog.dismiss();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Unexpected error, json exception", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        else {
            ParkeasyProgressDialog.dismiss();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Unexpected error, json string null", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Runs each time this screen is shown again: it sets the toolbar title to plain text and hides
     * the credit bar.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        getContainerActivity().swapToolbarTitleStyle(FragmentActivity.ToolbarTitleStyle.TEXT);
        getContainerActivity().setCreditBarLayoutVisibility(View.GONE);
    }
}
