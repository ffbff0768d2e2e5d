/*
 * Runs a sign-up form whose name, email and phone fields are prefilled from intent extras, with
 * the "LoginMethod" extra choosing which analytics events fire and whether the country code picker
 * is shown. confirmAccount validates the form through isAllFilled, which also shows or hides the
 * error views. For FACEBOOK it first verifies the phone number through PhoneNumberVerifier, and
 * onVerified then starts the sign-up; for FIREBASE it signs up at once. AuthManagerImpl answers
 * through successSignIn, newUser or fail, each of which dismisses the progress dialog shown before
 * signUp. On success a stored referral code may be claimed before a credits popup, whose button
 * finishes the activity.
 */
package com.telvono.parkeasy_android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.hbb20.CountryCodePicker;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.authentication.LoginMethod;
import com.telvono.parkeasy_android.authentication.authentication_server.AuthServerCredential;
import com.telvono.parkeasy_android.authentication.phone_authentication.PhoneNumberVerifier;
import com.telvono.parkeasy_android.authentication.phone_authentication.PhoneNumberVerifierCallback;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.utils.Param;
import com.telvono.parkeasy_android.utils.Regex;

/**
 * Sign-up form that collects name, email and phone number for a new account.
 */

public class VerifyAccount extends AppCompatActivity implements PhoneNumberVerifierCallback
        , AuthManagerImpl.SessionCallback{
    /**
     * Tag for the wtf log in onCreate's default branch and the back-press debug log.
     */
    private static final String TAG = VerifyAccount.class.getSimpleName();
    /**
     * Field labels; isAllFilled turns a label red while its field is invalid and back to black
     * once it passes.
     */
    TextView nameTextView;
    TextView emailTextView;
    TextView phoneNumberTextView;

    /**
     * Error messages, paired with the icons below, are made VISIBLE while their field is invalid
     * and GONE once it passes.
     */
    TextView nameError;
    TextView emailError;
    TextView phoneNumberError;

    ImageView nameImgError;
    ImageView emailImgError;
    ImageView phoneNumberImgError;

    /**
     * Input fields read by isAllFilled, confirmAccount and onVerified; the phone field may be
     * disabled when the intent supplies a number.
     */
    EditText nameEditText;
    EditText emailEditText;
    EditText phoneNumberEditText;

    /**
     * Its visibility decides whether confirmAccount prepends the selected country code; onCreate
     * hides it only for FIREBASE.
     */
    CountryCodePicker ccp;

    /**
     * Compared as a plain string against "FACEBOOK" and "FIREBASE" here and in confirmAccount, and
     * also passed to signUp as the provider name.
     */
    String loginMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_account);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_verify_account);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        nameTextView = (TextView) findViewById(R.id.name_text);
        emailTextView = (TextView) findViewById(R.id.email_text);
        phoneNumberTextView = (TextView) findViewById(R.id.phone_no_text);

        nameEditText = (EditText) findViewById(R.id.edittext_name);
        emailEditText = (EditText) findViewById(R.id.edittext_email);
        phoneNumberEditText = (EditText) findViewById(R.id.edittext_phone_no);

        nameError = (TextView) findViewById(R.id.error_name);
        emailError = (TextView) findViewById(R.id.error_email);
        phoneNumberError = (TextView) findViewById(R.id.error_phone_no);

        nameImgError = (ImageView) findViewById(R.id.name_error_image);
        emailImgError = (ImageView) findViewById(R.id.email_error_image);
        phoneNumberImgError = (ImageView) findViewById(R.id.phone_no_error_image);

        ccp = (CountryCodePicker) findViewById(R.id.ccp);
        Intent i = getIntent();
        // Only "FACEBOOK" and "FIREBASE" are handled by the switch below; any other value ends in
        // the default branch, which finishes the activity.
        loginMethod = LoginMethod.valueOf(i.getStringExtra("LoginMethod"));
        String name = i.getStringExtra("name");
        String email = i.getStringExtra("email");
        if(name!=null)
            nameEditText.setText(name);
        if(email!=null)
            emailEditText.setText(email);
        String phoneNumber = i.getStringExtra("phone");
        if(phoneNumber!=null) {
            phoneNumberEditText.setText(phoneNumber);
            phoneNumberEditText.setEnabled(false);  //If there is a phone number then there is no need to verify again.
        }

        // Besides tracking the form view, this switch fixes the phone format: FACEBOOK keeps the
        // picker, so the field holds only the local part, while FIREBASE hides it.
        switch (loginMethod){
            case "FACEBOOK":
                MixPanel.addFacebookUid();
                MixPanel.track(VerifyAccount.this, MixPanel.BasicEventName.SHOW_SIGN_UP_FORM_FACEBOOK);
                break;
            case "FIREBASE":
                MixPanel.addPhoneNumber();
                MixPanel.track(VerifyAccount.this, MixPanel.BasicEventName.SHOW_SIGN_UP_FORM_DIGITS);
                ccp.setVisibility(View.GONE);
                // Without the country code picker, margins keep the phone number field centred.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)phoneNumberEditText.getLayoutParams();
                // RelativeLayout margins are given in pixels, so the gap is 40 px on each side
                // whatever the screen density.
                layoutParams.setMargins(40, 0, 40, 0);
                phoneNumberEditText.setLayoutParams(layoutParams);
                break;
            // finish() only ends the activity once onCreate returns, so the text watchers below
            // are still attached in this case.
            default:
                Log.wtf(TAG, "Impossible to reach here");
                Toast.makeText(this, "No such login provider", Toast.LENGTH_SHORT).show();
                finish();
        }

        // Each keystroke runs the full validation, so error views appear and clear while the user
        // types, and the keyboard is hidden once all three fields pass.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (isAllFilled()) hideSoftKeyBoard();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same handling as the name watcher: validate on every change and hide the keyboard when
        // the whole form passes.
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (isAllFilled()) hideSoftKeyBoard();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same handling as the other two watchers, so editing any field refreshes the errors for
        // all of them.
        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (isAllFilled()) hideSoftKeyBoard();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Uses the window token of the focused view, so it relies on a view holding focus, as the edit
     * field being typed in does when a watcher calls it.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Takes the clicked View but never uses it. When isAllFilled fails, the error views are shown
     * and nothing else happens. FACEBOOK waits for onVerified or onVerificationFailed, FIREBASE
     * waits for successSignIn, newUser or fail, and any other method does nothing.
     */
    public void confirmAccount(View V) {
        // The picker's selected code is prepended only while the picker is shown; when it is hidden
        // (FIREBASE) the field already holds the complete number.
        // Code "65" and text "91234567" give "+6591234567".
        String phoneNumberInput = ccp.getVisibility() == View.GONE
                ? phoneNumberEditText.getText().toString()
                : "+"+ccp.getSelectedCountryCode()+phoneNumberEditText.getText().toString();
        // Writes the full constructed number to the verbose log.
        android.util.Log.v("confirmAccount", "constructed phone number : "+phoneNumberInput);
        switch (loginMethod){
            case "FACEBOOK":
                if(isAllFilled()){
                    // This activity is passed as the callback, so the result arrives in onVerified
                    // or onVerificationFailed.
                    PhoneNumberVerifier.verifyPhoneNumber(this, phoneNumberInput, this);
                }
                break;
            case "FIREBASE":
                if(isAllFilled()){
                    ParkeasyProgressDialog.show(this, "Signing up...");
                    // Only this path sends "phone_number"; the dialog shown just above stays up
                    // until successSignIn, newUser or fail dismisses it.
                    AuthManagerImpl.getInstance(this).signUp(loginMethod, this,
                            new Param("name", nameEditText.getText().toString()),
                            new Param("email", emailEditText.getText().toString()),
                            new Param("phone_number", phoneNumberInput));
                }
                break;
        }
    }

    // validates the fields in order and marks the first invalid one with its error views
    boolean isAllFilled() {
        // Returns true only when the name is non-empty, the email passes Regex.isEmail and the
        // phone field holds at least 9 characters. The checks are nested, so an empty name stops
        // before email and phone, and their error views keep whatever state an earlier call left.
        // Example: name "Ann", a valid email and phone "12345678" return false and show the phone
        // error.
        boolean flag = false;

        if (nameEditText.getEditableText().length() == 0) {
            flag = false;
            if (nameError.getVisibility() == View.GONE) {
                nameError.setVisibility(View.VISIBLE);
            }
            if(nameImgError.getVisibility()==View.GONE) {
                nameImgError.setVisibility(View.VISIBLE);
            }
            nameTextView.setTextColor(ContextCompat.getColor(this, R.color.parkeasyTextErrorFormred));
        } else {
            nameError.setVisibility(View.GONE);    //setting the error message invisible
            nameImgError.setVisibility(View.GONE);    //setting the error message invisible
            nameTextView.setTextColor(ContextCompat.getColor(this, R.color.parkeasyTextpureblack));

            //  code for checking text in email field
            flag = true;
            // When the text is not an email address, the email field is marked as an error and
            // the phone field is not checked.
            if (!Regex.isEmail(emailEditText.getEditableText().toString())) {
                flag = false;
                if (emailError.getVisibility() == View.GONE) {
                    emailError.setVisibility(View.VISIBLE);
                }

                if(emailImgError.getVisibility()==View.GONE) {
                    emailImgError.setVisibility(View.VISIBLE);
                }
                emailTextView.setTextColor(ContextCompat.getColor(this, R.color.parkeasyTextErrorFormred));

            } else {
                emailError.setVisibility(View.GONE);  //setting the error message invisible
                emailImgError.setVisibility(View.GONE);
                emailTextView.setTextColor(ContextCompat.getColor(this, R.color.parkeasyTextpureblack));

                //      code for checking the length of the phone number
                flag = true;

                // Counts only the field's own characters, not the picker code: "91234567" (8)
                // fails, while "912345678" (9) passes.
                if (phoneNumberEditText.getEditableText().length() < 9) {
                    flag = false;
                    if (phoneNumberError.getVisibility() == View.GONE) {
                        phoneNumberError.setVisibility(View.VISIBLE);
                    }

                    if(phoneNumberImgError.getVisibility()==View.GONE) {
                        phoneNumberImgError.setVisibility(View.VISIBLE);
                    }
                    phoneNumberTextView.setTextColor(ContextCompat.getColor(this, R.color.parkeasyTextErrorFormred));

                } else {
                    phoneNumberError.setVisibility(View.GONE);    //setting the error message invisible
                    phoneNumberImgError.setVisibility(View.GONE);
                    phoneNumberTextView.setTextColor(ContextCompat.getColor(this, R.color.parkeasyTextpureblack));

                    flag = true;
                }
            }
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        // The toolbar arrow also routes here, so either way of leaving calls logout on
        // AuthManagerImpl before the activity finishes.
        android.util.Log.d(TAG, "back pressed");
        AuthManagerImpl.getInstance(this).logout();
        finish();
        super.onBackPressed();
        finish();
    }

    /**
     * Shows a full-screen popup with the given amount text as is. It is focusable and ignores
     * outside touches, so only the OK button closes it, and that button also finishes the
     * activity.
     */
    public void oneButtonFreeCreditsPopup(String amount){
        LayoutInflater layoutInflater
                = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_one_button_welcome_newbie, null);
        TextView amountTextView = (TextView) popupView.findViewById(R.id.free_credit_amount);
        amountTextView.setText(amount);

        final PopupWindow popup = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.setContentView(popupView);
        popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        Button okButton = (Button) popupView.findViewById(R.id.button1);
        okButton.setText("Ok, got it!");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                popup.dismiss();
            }
        });
    }

    /**
     * Shows the sum of both amounts, parsed as integers: "5" and "3" display "8". A non-numeric
     * string makes Integer.parseInt throw NumberFormatException. The OK button keeps the layout's
     * text and finishes the activity like the single-amount popup.
     */
    public void oneButtonFreeCreditsPlusReferralPopup(String freeCreditsAmount, String referralAmount){
        LayoutInflater layoutInflater
                = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_one_button_welcome_newbie_plus_referral, null);
        TextView amountTextView = (TextView) popupView.findViewById(R.id.newbie_referral_sum_amount);
        amountTextView.setText(String.valueOf(Integer.parseInt(freeCreditsAmount)+Integer.parseInt(referralAmount)));

        final PopupWindow popup = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.setContentView(popupView);
        popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        Button okButton = (Button) popupView.findViewById(R.id.button1);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                popup.dismiss();
            }
        });
    }

    @Override
    public void onVerified(AuthServerCredential authServerCredential) {
        MixPanel.addParameter("Name", nameEditText.getText().toString());
        MixPanel.addParameter("Email", emailEditText.getText().toString());
        MixPanel.addPhoneNumber();
        MixPanel.addFacebookUid();
        MixPanel.track(this, MixPanel.BasicEventName.FACEBOOK_ACCOUNT_VERIFIED_PHONE_NUMBER);
        if(isAllFilled()){
            hideSoftKeyBoard();
            ParkeasyProgressDialog.show(this, "Signing up...");
            AuthManagerImpl.getInstance(this).signUp("FACEBOOK", this,
                    new Param("name", nameEditText.getText().toString()),
                    new Param("email", emailEditText.getText().toString()));
        }
    }

    @Override
    public void onVerificationFailed(Result.Error error) {
        Popup.oneButtonPopup(this, "Verification failed", error.getErrorMessage(), "Ok, got it");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MixPanel.superProperties(this, "Page", "VerifyAccount");
    }

    @Override
    public void successSignIn(AuthSession session) {
        MixPanel.identify(this);
        ParkeasyProgressDialog.dismiss();

        MixPanel.setPeopleProp(this, "InstallReferrerDuringSignUp", SharedPref.getPersistentInstallReferrer(this));
        MixPanel.setPeopleProp(this, "InstallSourceDuringSignUp", SharedPref.getPersistentInstallSource(this));
        MixPanel.setPeopleProp(this, "InstallReferrer", SharedPref.getDeviceAppInstallationReferrer(this));
        MixPanel.setPeopleProp(this, "InstallSource", SharedPref.getDeviceAppInstallationSource(this));

        SharedPref.setDeviceAppInstallationReferrer(this, null);
    // There is no automatic finish here; the popups shown below finish the page.

        // check if User has an unclaimed referral code
        // if yes, send a request to server to claim that code
        // show User a popup that he has received both newbie and referral credit
        // else shows User a popup that he has obtain newbie credit
        String claimedReferralCode = SharedPref.getUnclaimedReferralCode(this);
        // A null code means none is stored and the plain credits popup is shown; otherwise the
        // code is claimed first and the result picks the popup.
        if(claimedReferralCode ==null){
            oneButtonFreeCreditsPopup(session.getFreeCreditsAmount());
        }else{
            ParkeasyProgressDialog.show(this, getString(R.string.verify_referral_code_message));
            final String unclaimedReferralCode = claimedReferralCode;
            final AuthSession authSession = session;
            // The claim runs for the current session's user; its result is posted to the UI thread
            // because it dismisses the dialog, shows popups and finishes the activity.
            UserManager.getInstance(this).getUser(AuthSessionImpl.getCurrentAuthSession(this)).claimPromoCode(unclaimedReferralCode, new AsyncResult<Result<String>>() {
                @Override
                public void onComplete(final Result<String> claimReferralResult) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ParkeasyProgressDialog.dismiss();
                            // A successful claim clears the stored code so it is not claimed
                            // again, then shows the popup with free and referee credits added
                            // together.
                            if(claimReferralResult.isSuccess()) {
                                MixPanel.addParameter("ReceivedReferralCode", unclaimedReferralCode);
                                MixPanel.track(VerifyAccount.this, MixPanel.BasicEventName.REFERRAL_LINK_CLAIM_SUCCESS);
                                SharedPref.setUnclaimedReferralCode(VerifyAccount.this, null);
                                oneButtonFreeCreditsPlusReferralPopup(authSession.getFreeCreditsAmount(), authSession.getRefereeCreditsAmount());
                            }else{
                                // The stored code is cleared on failure unless the error code
                                // matches JSON_EXCEPTION; in that case it stays stored.
                                if(!ErrorCode.ErrorCause.JSON_EXCEPTION.isEqual(claimReferralResult.getErrorCode()) &&
                                        !ErrorCode.ErrorCause.JSON_EXCEPTION.isEqual(claimReferralResult.getErrorCode())){
                                    SharedPref.setUnclaimedReferralCode(VerifyAccount.this, null);
                                }
                                MixPanel.addParameter("ReceivedReferralCode", unclaimedReferralCode);
                                MixPanel.track(VerifyAccount.this, MixPanel.BasicEventName.REFERRAL_LINK_CLAIM_FAIL);
                                // Shows the error text from the claim result, and the popup's
                                // button finishes the activity, so the sign-up stays complete even
                                // though the referral failed.
                                Popup.oneButtonPopup(VerifyAccount.this
                                        , "Fail To Redeem Referral Code"
                                        , claimReferralResult.getError()
                                        , "Ok, got it"
                                        , new Popup.ButtonClickListener1() {
                                            @Override
                                            public void onButtonClicked() {
                                                finish();
                                            }
                                        });
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void newUser(String name, Param... params) {
        ParkeasyProgressDialog.dismiss();
    }

    @Override
    public void fail(Result.Error error) {
        ParkeasyProgressDialog.dismiss();
        Toast.makeText(this, "Sign Up Fail: " + error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }
}
