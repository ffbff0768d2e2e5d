/*
 * Runs the sign-in screen, which starts either a phone-number verification or a Facebook login and
 * turns either result into a call to authManager.signIn with the matching server credential. The
 * outcome comes back through the SessionCallback methods: successSignIn closes the screen after
 * first trying to claim any stored referral code, newUser hands off to VerifyAccount, and fail
 * shows a toast. A progress dialog is shown before each signIn call and is dismissed in each of
 * these callbacks. Facebook results only arrive because onActivityResult forwards them to
 * facebookCallbackManager, the same manager that loginFacebook registers its callback on.
 */
package com.telvono.parkeasy_android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.hbb20.CountryCodePicker;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.authentication.authentication_server.AuthServerCredImpl;
import com.telvono.parkeasy_android.authentication.authentication_server.AuthServerCredential;
import com.telvono.parkeasy_android.authentication.phone_authentication.PhoneNumberVerifier;
import com.telvono.parkeasy_android.authentication.phone_authentication.PhoneNumberVerifierCallback;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.Connectivity;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.utils.Param;

import java.util.Arrays;
import java.util.Collection;

/**
 * <p>
 * A login screen that offers login via phone number verification. <br>
 * Facebook login offered as well
 */
public class SignIn extends AppCompatActivity implements
        PhoneNumberVerifierCallback, AuthManagerImpl.SessionCallback {

    private static final String FB_TAG = "facebookLogin";
    /**
     * Read permissions passed to logInWithReadPermissions when the Facebook login starts; it is
     * public and static, so it holds one shared list for the whole app.
     */
    public static final Collection<String> FACEBOOK_GRAPH_API_PERMISSIONS = Arrays.asList(
            "public_profile",
            "email",
            "user_likes",
            "user_location",
            "user_gender",
            "user_birthday");
    TextView tnc;

    //Facebook stuff
    LoginManager facebookLoginManager;
    /**
     * Receives activity results through onActivityResult and routes them to the callback
     * registered in loginFacebook.
     */
    CallbackManager facebookCallbackManager;

    //for phone number stuff
    EditText phone_number_edittext;
    CountryCodePicker ccp;
    /**
     * Full international number built on each button press and handed to the verifier.
     */
    String phoneNumb;

    AuthManager authManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_signin);
        toolbar.setTitleTextColor(getResources().getColor(R.color.parkeasyBgblue));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.sign_in_activity_title));

        authManager = AuthManagerImpl.getInstance(this);

        // init fb
        facebookLoginManager = LoginManager.getInstance();
        facebookCallbackManager = CallbackManager.Factory.create();

        Button btnDigits = (Button) findViewById(R.id.digits_auth_button);


        ccp = (CountryCodePicker) findViewById(R.id.ccp);
        phone_number_edittext = (EditText) findViewById(R.id.mobile_no_edittext);

        btnDigits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The number is built from the picker's code and the typed digits with no
                // separator, so country code 65 and "91234567" give "+6591234567"; it is built
                // even when the field is empty.
                phoneNumb = "+" + ccp.getSelectedCountryCode() + phone_number_edittext.getText().toString();
                Log.v("login", "constructed phone number : " + phoneNumb);
                // Only emptiness is checked here; any non-empty text goes to PhoneNumberVerifier,
                // which reports back through onVerified or onVerificationFailed on this activity.
                if (phone_number_edittext.getText().toString().length() > 0) {
                    PhoneNumberVerifier.verifyPhoneNumber(SignIn.this, phoneNumb, SignIn.this);
                } else {
                    Popup.oneButtonPopup(SignIn.this, "Error", "Please enter a phone number.", "Ok");
                }

            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


                tnc = (TextView) findViewById(R.id.tnc_button);
        tnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trigger_tnc();
            }
        });

    }


    public void loginFacebook(View view) {
        // Without a network the popup is shown and the method returns before any analytics event
        // or Facebook login is started.
        if (!Connectivity.isNetworkAvailable(this)) {
            Popup.oneButtonPopup(this, "No Internet", getString(R.string.errormsg_no_internet_try_again), "Ok, got it", new Popup.ButtonClickListener1() {
                @Override
                public void onButtonClicked() {
                }
            });
            return;
        }

        MixPanel.track(this, MixPanel.BasicEventName.REQUEST_FACEBOOK_SIGN_IN);
        // Initiate FB sign in
        facebookLoginManager.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(FB_TAG, "login successSignIn");
                MixPanel.addFacebookUid();
                MixPanel.track(SignIn.this, MixPanel.BasicEventName.SIGNED_IN_FACEBOOK);
                ParkeasyProgressDialog.show(SignIn.this, "Signing in...");
                // The Facebook token itself is not passed; the credential comes from
                // AuthServerCredImpl, and the outcome arrives in successSignIn, newUser or fail.
                authManager.signIn(AuthServerCredImpl.getFacebookCredentials(), SignIn.this);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Popup.oneButtonPopup(SignIn.this, "Login Failed", getString(R.string.errormsg_sign_in_try_again), "Ok, got it", new Popup.ButtonClickListener1() {
                    @Override
                    public void onButtonClicked() {
                    }
                });
            }

        });

        // Starts the Facebook login flow; control comes back through onActivityResult.
        facebookLoginManager.logInWithReadPermissions(SignIn.this, FACEBOOK_GRAPH_API_PERMISSIONS);
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent data) {
        super.onActivityResult(requestcode, resultcode, data);
        // Without this forwarding the FacebookCallback above never gets onSuccess, onCancel or
        // onError.
        facebookCallbackManager.onActivityResult(requestcode, resultcode, data);
        android.util.Log.d("login_stuff", "Requestcode" + requestcode);
        android.util.Log.d("login_stuff", "Result" + resultcode);
        android.util.Log.d("login_stuff", "data" + data);
    }

    @Override
    public void onResume() {
        super.onResume();
        MixPanel.superProperties(this, "Page", "SignIn");
        // If a sign-in has already completed while this screen was in the background, returning to
        // it closes it at once.
        if (MainActivity.signedIn(this)) {
            finish();
        }
    }


    public void trigger_tnc() {

        Intent intent = new Intent(this, TnC_Activity.class);
        startActivity(intent);

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onVerified(AuthServerCredential credential) {
        MixPanel.addPhoneNumber();
        MixPanel.track(SignIn.this, MixPanel.BasicEventName.VERIFIED_MOBILE_NUMBER);
        ParkeasyProgressDialog.show(this, "Signing in...");
        authManager.signIn(AuthServerCredImpl.getMobileAuthCredential(), this);
    }

    @Override
    public void onVerificationFailed(Result.Error error) {
        // The screen stays open so the user can correct the number and try again.
        Toast.makeText(this, "Phone number verification failed. " + error.getErrorMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void successSignIn(final AuthSession authSession) {
        ParkeasyProgressDialog.dismiss();

        MixPanel.identify(this);
        //check SharedPref if there's any stored reference code
        final String referenceCode = SharedPref.getUnclaimedReferralCode(this);
        if (referenceCode == null) {
            finish();
            return;
        }
        ParkeasyProgressDialog.show(this, this.getString(R.string.verify_referral_code_message));
        final UserManager userManager = UserManager.getInstance(this);
        final User user = userManager.getUser(AuthSessionImpl.getCurrentAuthSession(this));
        // The result is handled inside runOnUiThread, so the dialog, popups and finish run on the
        // main thread whatever thread delivers it.
        user.claimPromoCode(referenceCode, new AsyncResult<Result<String>>() {
            @Override
            public void onComplete(final Result<String> claimReferralResult) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ParkeasyProgressDialog.dismiss();
                        if (claimReferralResult.isSuccess()) {
                            MixPanel.addParameter("ReceivedReferralCode", referenceCode);
                            MixPanel.track(SignIn.this, MixPanel.BasicEventName.REFERRAL_LINK_CLAIM_SUCCESS);
                            // Clearing the stored code after a successful claim stops it from
                            // being claimed again on a later sign-in.
                            SharedPref.setUnclaimedReferralCode(SignIn.this, null);
                            oneButtonJustReferralPopup();
                        } else {
                            // Both checks test the same cause, so a JSON_EXCEPTION failure keeps
                            // the code stored for a retry on the next sign-in, while every other
                            // failure discards it.
                            if (!ErrorCode.ErrorCause.JSON_EXCEPTION.isEqual(claimReferralResult.getErrorCode()) && !ErrorCode.ErrorCause.JSON_EXCEPTION.isEqual(claimReferralResult.getErrorCode())) {
                                SharedPref.setUnclaimedReferralCode(SignIn.this, null);
                            }
                            MixPanel.addParameter("ReceivedReferralCode", referenceCode);
                            MixPanel.track(SignIn.this, MixPanel.BasicEventName.REFERRAL_LINK_CLAIM_FAIL);
                            Popup.oneButtonPopup(SignIn.this, "Fail To Redeem Referral Code", claimReferralResult.getError(), "Ok, got it", new Popup.ButtonClickListener1() {
                                @Override
                                public void onButtonClicked() {
                                    // On failure the screen closes only when the user dismisses
                                    // the popup.
                                    finish();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a full-screen, focusable popup that ignores outside touches, so the only way out is
     * its button, which closes the activity and then the popup.
     */
    public void oneButtonJustReferralPopup() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupWindowView = inflater.inflate(R.layout.popup_one_button_welcome_referral_only, null);
        final PopupWindow popup = new PopupWindow(popupWindowView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.setContentView(popupWindowView);
        popup.showAtLocation(popupWindowView, Gravity.CENTER, 0, 0);
        Button button = (Button) popupWindowView.findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                popup.dismiss();
            }
        });

    }

    @Override
    public void newUser(String loginMethod, Param... args) {
        ParkeasyProgressDialog.dismiss();

        Intent verifyAccount = new Intent(this, VerifyAccount.class);
        verifyAccount.putExtra("LoginMethod", loginMethod);
        for (Param param : args) {
            verifyAccount.putExtra(param.getKey(), param.getValue());
        }
        startActivity(verifyAccount);
        finish();
    }

    @Override
    public void fail(Result.Error error) {
        // The dialog shown before signIn is dismissed and the screen stays open for another
        // attempt.
        ParkeasyProgressDialog.dismiss();
        Toast.makeText(this, "Sign in failed, cause: " + error.getErrorMessage(), Toast.LENGTH_SHORT)
                .show();
    }
}
