/*
 * Fragment for a signed-in user to redeem a typed promo code and to show and share their own
 * referral code. A claim runs from the button handler through trigger_promo_code, which asks
 * UserManager to claim the code. decodePromoCodeResult then parses the JSON reply, updates
 * MainActivity.Credits, the drawer label and the stored credit balance, and shows a popup. On
 * resume the referral link is built from the code cached in SharedPref; if none is cached and the
 * user is logged in, requestPromoCode fetches one and caches it. referralCodeFound is shared
 * between those two paths and the share button.
 */
package com.telvono.parkeasy_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.custom_activities.FragmentActivity;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.CreditBalance;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.fragments.wrapper.ParkeasyFragmentManager;
import com.telvono.parkeasy_android.fragments.wrapper.SignInRequiredFragment;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.Connectivity;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.os.System;
import com.telvono.parkeasy_android.utils.Regex;
import com.telvono.parkeasy_android.utils.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCode extends SignInRequiredFragment{

    /**
     * Log tag used when the referral link is built for sharing.
     */
    private static final String TAG = "PromoCode";

    Button promoCode_button;
    EditText promoCodeInput;
    TextView referralCode;
    Button shareReferral_button;
    /**
     * Becomes true only after a referral link has been put in the text view; the share button
     * refuses to share while it is false.
     */
    boolean referralCodeFound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching; the child views are found later through the activity in
        // onActivityCreated.
        return inflater.inflate(R.layout.fragment_promotion, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Sharing stays blocked until onFragmentResume or requestPromoCode has found a code.
        referralCodeFound = false;
        // Looked up through the activity, so this fragment's layout must already be attached to it
        // at this point.
        referralCode = (TextView) getActivity().findViewById(R.id.referral_promo_code_textview);
        promoCodeInput = (EditText) getActivity().findViewById(R.id.promo_code_edittext);

        promoCode_button = (Button) getActivity().findViewById(R.id.claim_promo_code_button);
        promoCode_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only an empty field is rejected here; any other text, even spaces, is sent to
                // the server for checking.
                if(promoCodeInput.getText().length() != 0){
                    // The network check comes before the progress dialog, so offline users get a
                    // popup and no request is made.
                    if(Connectivity.isNetworkAvailable(getActivity())){// Connected to Internet
                        System.hideKeyboard(getActivity());

                        // MixPanel
                        MixPanel.addParameter("PromoCode", promoCodeInput.getText().toString());
                        MixPanel.track(getActivity(), MixPanel.BasicEventName.CLAIM_PROMO_ATTEMPT);

                        trigger_promo_code(promoCodeInput.getText().toString());

                    } else { // Not connected to Internet
                        Popup.oneButtonPopup(getActivity(),
                                "No Internet",
                                "Please check your internet connection for promo code redemption.",
                                "Ok, got it");
                    }
                } else {
                    Toast.makeText(getActivity(), "Invalid promotional code, try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        shareReferral_button = (Button) getActivity().findViewById(R.id.share_promo_code_button);
        shareReferral_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Guards against sharing before a code has been loaded from the cache or the
                // server.
                if (referralCodeFound) {

                    // The code is read from SharedPref rather than from the text view, which holds
                    // the whole link.
                    String promoCode = SharedPref.getPromoCode(getContainerActivity());

                    // Builds the https referral link with the code as parameter c, so code ABC
                    // gives a link carrying c=ABC.
                    String referralLink = new UrlBuilder("https://www.app-host.example/refer")
                            .putParameter("c", promoCode)
                            .build();

                    Log.v(TAG, "referral link: " + referralLink);

                    // This local shadows the referralCode field; the share text is this sentence
                    // followed by the link.
                    String referralCode = "I've used this app a few times to park and it's pretty cool. If you wanna try it, use this code for free credits - " + promoCode + ". ";

                    // MixPanel
                    MixPanel.addParameter("ReferralCode", SharedPref.getPromoCode(getContainerActivity()));
                    MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.ATTEMPT_TO_SHARE_REFERRAL);

                    // The full message and the bare link are passed separately.
                    System.shareReferralCode(getActivity(), referralCode + referralLink, referralLink);

                } else {
                    Toast.makeText(getActivity(), "No valid referral promo code downloaded", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        MixPanel.superProperties(getContainerActivity(), "Page", "PromoCode");
        getContainerActivity().swapToolbarTitleStyle(FragmentActivity.ToolbarTitleStyle.TEXT);
        getContainerActivity().setCreditBarLayoutVisibility(View.VISIBLE);

        String promoCode = SharedPref.getPromoCode(getActivity());

        // A cached code avoids a network call: the link is shown at once and sharing is enabled.
        if (promoCode != null) {
            UrlBuilder urlBuilder = new UrlBuilder("app-host.example/refer");

            urlBuilder.putParameter("c", promoCode);

            String referralLink = urlBuilder.build();

            referralCode.setText(referralLink);
            referralCodeFound = true;
        } else {
            // With no cached code and no login, nothing is fetched and sharing stays blocked.
            AuthManager manager = AuthManagerImpl.getInstance(getActivity());

            if (manager.isLoggedIn()) {
                requestPromoCode();
            }
        }
    }

    /**
     * Claims the code for the logged-in user and shows a progress dialog; every outcome below
     * dismisses it. If no one is logged in, the user is logged out and sent to the Sign In
     * fragment.
     */
    public void trigger_promo_code(String user_input){
        AuthManager authManager = AuthManagerImpl.getInstance(getContainerActivity());

        if (authManager.isLoggedIn()) {
            ParkeasyProgressDialog.show(getActivity(), "Verifying promo code...");

            UserManager.getInstance(getContainerActivity())
                    .getUser(authManager.getAuthSession())
                    .claimPromoCode(user_input, new AsyncResult<Result<String>>() {
                        @Override
                        public void onComplete(final Result<String> stringResult) {
                            // The reply can arrive after the fragment is detached; the dialog is
                            // then dismissed and nothing else runs, since the UI calls below need
                            // the activity.
                            if (getActivity() == null) {
                                ParkeasyProgressDialog.dismiss();
                                return;
                            }
                            // On success the raw reply string goes to decodePromoCodeResult on the
                            // UI thread, and that method dismisses the dialog.
                            if (stringResult.isSuccess()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        decodePromoCodeResult(stringResult.getResult());
                                    }
                                });
                            } else {
                                ParkeasyProgressDialog.dismiss();

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shows the error text carried by the failed Result.
                                        Popup.oneButtonPopup(getActivity(),
                                                "Fail To Redeem Promo Code",
                                                stringResult.getError(),
                                                "Try again");
                                    }
                                });
                            }
                        }
                    });

        } else {
            AuthManagerImpl.getInstance(getActivity()).logout();
            ParkeasyFragmentManager.showFragment(getActivity(), "Sign In");
        }
    }

    /**
     * Expects a JSON object with string fields Status and Message, plus CreditBalance when Status
     * is "Success". A missing key throws JSONException and is reported as an unexpected error. For
     * example, Status "Success", Message "Code applied." and CreditBalance "5" produce the popup
     * text "Code applied. Your new balance is 5 credit(s)."
     */
    public void decodePromoCodeResult(String result){

        if(result != null){ // Response received from the server
            try {
                JSONObject jObj = new JSONObject(result);
                String status = jObj.getString("Status");
                String msg = jObj.getString("Message");
                // Any status other than exactly "Success" is shown as an invalid code with the
                // server's message.
                if(status.equals("Success")){
                    // MixPanel
                    MixPanel.append(getActivity(), "ClaimedPromoCodeList", promoCodeInput.getText().toString());

                    // Kept as a string for display; it is parsed to a double only when the stored
                    // balance is written.
                    final String newCredits = jObj.getString("CreditBalance");
                    // Static value read by the drawer update below.
                    MainActivity.Credits = newCredits;
                    try {
                        Regex.convertNumberStringToDouble(jObj.getString("CreditChange"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // update my account credit balance widget
                    getActivity().runOnUiThread(new Runnable() {

                        public void run() {
                            // Refreshes the credit figure in the navigation drawer header.
                            TextView navbar_credits = (TextView) getContainerActivity().getDrawerHeaderView().findViewById(R.id.nav_drawer_credit_balance);
                            navbar_credits.setText(MainActivity.Credits);

                            AuthManager authMan = AuthManagerImpl.getInstance(getContainerActivity());

                            // Login is checked again because this runs later on the UI thread, and
                            // the balance is written only for a current session.
                            if (authMan.isLoggedIn()) {
                                CreditBalance creditBalance = new CreditBalance(Regex.convertNumberStringToDouble(newCredits));
                                UserManager.getInstance(getContainerActivity())
                                        .getUser(AuthSessionImpl.getCurrentAuthSession(getContainerActivity()))
                                        .getCreditBalanceManager()
                                        .writeCreditBalance(creditBalance);
                            }
                        }
                    });

                    Popup.oneButtonPopup(getActivity(),
                            "Congratulations!",
                            msg + " Your new balance is " + newCredits + " credit(s).",
                            "Ok, got it");

                    // The dialog is dismissed after the success popup has been requested.
                    ParkeasyProgressDialog.dismiss();

                }else{
                    // Popup once with option 'Ok, got it'
                    ParkeasyProgressDialog.dismiss();

                    Popup.oneButtonPopup(getActivity(),
                            "Invalid Code",
                            msg,
                            "Ok, got it");
                }

            } catch (JSONException e) {
                // Reached when the reply is not valid JSON or lacks Status, Message or
                // CreditBalance.
                ParkeasyProgressDialog.dismiss();

                Popup.oneButtonPopup(getActivity(),
                        "Unexpected Error",
                        getActivity().getResources().getString(R.string.errormsg_unexpect_error),
                        "Try again later");

            }
        } else { // No response received
            // A null reply is handled like a parse error.
            ParkeasyProgressDialog.dismiss();

            Popup.oneButtonPopup(getActivity(),
                    "Unexpected Error",
                    getActivity().getResources().getString(R.string.errormsg_unexpect_error),
                    "Try again later");
        }
    }

    /**
     * POSTs to the referral-code endpoint with the current auth session. This reply's Status is
     * read through Regex.stringToBoolean rather than compared with "Success". On success the code
     * is stored in SharedPref, so later resumes use the cache, and the link is shown with sharing
     * enabled.
     */
    private void requestPromoCode() {
        ParkeasyHttpHandler restRequestHandler = new ParkeasyHttpHandler(Url.REQUEST_REFERRAL_CODE,
                new ParkeasyHttpHandler.ParkeasyRestResponse() {
            @Override
            public void onRequestSuccess(String jsonResponse) {
                try {
                    JSONObject responseJson = new JSONObject(jsonResponse);
                    boolean isSuccess = Regex.stringToBoolean(responseJson.getString("Status"));

                    if (isSuccess) {
                        String retrievedPromoCode = responseJson.getString("PromoCode");
                        SharedPref.storePromoCode(getActivity(), retrievedPromoCode);

                        UrlBuilder urlBuilder = new UrlBuilder("app-host.example/refer");

                        urlBuilder.putParameter("c", retrievedPromoCode);

                        String urlLink = urlBuilder.build();

                        referralCode.setText(urlLink);
                        referralCodeFound = true;

                    } else {
                        String errorMessage = responseJson.getString("Message");
                        Popup.oneButtonPopup(getActivity(),
                                "Unable to retrieve promo code",
                                errorMessage,
                                "Ok, got it");
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed is reported as the server being unreachable.
                    Popup.oneButtonPopup(getActivity(),
                            "Unable to retrieve promo code",
                            "Unexpected Error, server is currently unreachable.",
                            "Ok, got it");
                }
            }

            @Override
            public void onRequestFail(Result.Error error) {
                // A timeout starts the same request again with no retry limit; any other failure
                // shows the error message.
                if (ErrorCode.ErrorCause.TIME_OUT.isEqual(error.getErrorCode())) {
                    // retry until successful.
                    requestPromoCode();
                } else {
                    Popup.oneButtonPopup(getActivity(),
                            "Unable to retrieve promo code",
                            error.getErrorMessage(),
                            "Ok, got it");
                }
            }
        });

        // The session must be attached before makeRequest so the POST is sent for the current
        // user.
        restRequestHandler.putAuthSession(AuthSessionImpl.getCurrentAuthSession(getActivity()));
        restRequestHandler
                .requestMethod(HttpRequestHandler.HttpMethod.POST)
                .makeRequest();
    }
}
