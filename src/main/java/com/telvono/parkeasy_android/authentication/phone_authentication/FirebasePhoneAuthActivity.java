/*
 * Screen that verifies a phone number through Firebase phone auth and hands the outcome to a
 * caller-supplied callback. verifyPhoneNumber stores the callback in a static field and starts
 * this activity with the number as an extra. onCreate checks the number and, after a short delay,
 * asks Firebase to send an SMS. The code either arrives through onVerificationCompleted or is
 * typed as six characters, which fill the box views and enable the verify button. Verifying signs
 * in to Firebase, fetches an ID token and reports a FirebasePhoneAuthServerCredential; failures,
 * including the back button, report a Result.Error instead. The callback is cleared after the
 * first report, so each registered callback fires at most once.
 */
package com.telvono.parkeasy_android.authentication.phone_authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.authentication.authentication_server.FirebasePhoneAuthServerCredential;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.CountdownTimer;
import com.telvono.parkeasy_android.helpers.WorldTime;
import com.telvono.parkeasy_android.os.System;

import java.util.concurrent.TimeUnit;

public class FirebasePhoneAuthActivity extends AppCompatActivity {


    //////////////////////////////////////
    //region : CONSTANT
    //////////////////////////////////////

    private static final String TAG = FirebasePhoneAuthActivity.class.getSimpleName();
    /**
     * Intent extra key under which verifyPhoneNumber passes the number to onCreate.
     */
    private static final String PHONE_NUMBER_KEY = "PhoneNumber";

    //endregion
    //////////////////////////////////////
    //region : STATIC
    //////////////////////////////////////

    private static final int[] VERIFICATION_CODE_BOXES = {
            R.id.code_textview_char_one,
            R.id.code_textview_char_two,
            R.id.code_textview_char_three,
            R.id.code_textview_char_four,
            R.id.code_textview_char_five,
            R.id.code_textview_char_six
    };

    /**
     * The callback is stored before the activity starts, so it is already in place when onCreate
     * reports an invalid number. Being static, only one callback is held at a time, and a second
     * call replaces the first.
     */
    protected static final void verifyPhoneNumber(Activity context, String phoneNumber, PhoneNumberVerifierCallback callback) {

        phoneVerifierCallback = callback;
        Intent intent = new Intent(context, FirebasePhoneAuthActivity.class);
        intent.putExtra(PHONE_NUMBER_KEY, phoneNumber);
        context.startActivity(intent);
    }

    /**
     * Shared between the static starter and the activity instance. The success and failure
     * handlers clear it after invoking it.
     */
    private static PhoneNumberVerifierCallback phoneVerifierCallback;

    //endregion
    //////////////////////////////////////
    //region : VARIABLES
    //////////////////////////////////////

    FirebaseAuth firebaseAuth;
    /**
     * Set by onCodeSent. Combined with the typed code, it forms the credential when verify is
     * pressed.
     */
    String verificationId;
    /**
     * Also set by onCodeSent. When present, the send button requests a forced resend with it.
     */
    PhoneAuthProvider.ForceResendingToken forceResendingToken;
    /**
     * Holds a credential detected in onVerificationCompleted so the verify button can use it
     * directly. It is reset to null after each sign-in started from the button.
     */
    PhoneAuthCredential phoneAuthCredential;

    EditText codeInput;
    LinearLayout codeBoxesLayout;
    Button sendSmsButton, verifyButton;

    /**
     * Read from the intent in onCreate and used by every SMS request.
     */
    String phoneNumber = null;

    //endregion
    //////////////////////////////////////
    //region : OVERRIDE
    //////////////////////////////////////

    private void successFirebasePhoneAuthCallback(String phoneNumber, String idToken) {

        // Acts only while a callback is registered: it delivers the credential, clears the
        // callback so no later failure can also report, then closes the screen.
        if (phoneVerifierCallback != null) {
            phoneVerifierCallback.onVerified(new FirebasePhoneAuthServerCredential(phoneNumber, idToken));
            phoneVerifierCallback = null;
            this.finish();
        }
    }

    private void failFirebasePhoneAuthCallback(Result.Error error) {

        // Follows the same one-shot rule as the success path. With no callback registered, nothing
        // is logged and the activity stays open.
        if (phoneVerifierCallback != null) {
            Log.e(TAG, "authentication failed: " + error.getErrorMessage());
            phoneVerifierCallback.onVerificationFailed(error);
            phoneVerifierCallback = null;
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_auth_verification);

        Toolbar toolbar = findViewById(R.id.toolbar_verify_account);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = toolbar.findViewById(R.id.custom_toolbar_title);

        codeInput = findViewById(R.id.code);
        codeBoxesLayout = findViewById(R.id.code_boxes_layout);
        sendSmsButton = findViewById(R.id.sms_button);
        verifyButton = findViewById(R.id.verify_button);

        firebaseAuth = FirebaseAuth.getInstance();
        // Any user already signed in to Firebase is signed out before this verification begins.
        if (firebaseAuth.getCurrentUser() != null) {
            firebaseAuth.signOut();
        }

        phoneNumber = getIntent().getStringExtra(PHONE_NUMBER_KEY);
        // A missing number, or one under 10 characters, is rejected as INVALID_PHONE_NUMBER
        // without requesting an SMS. For example, "12345" has length 5 and is rejected.
        if (phoneNumber == null) {
            failFirebasePhoneAuthCallback(new Result.Error(ErrorCode.ErrorCause.INVALID_PHONE_NUMBER));
        }
        else if (phoneNumber.length() < 10) {
            failFirebasePhoneAuthCallback(new Result.Error(ErrorCode.ErrorCause.INVALID_PHONE_NUMBER));
        }
        else {
            // The title update and first SMS request run 500 ms later on the main looper, not
            // directly inside onCreate.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    title.setText(phoneNumber);
                    requestForSms(firebaseAuth);
                }
            }, 500);
        }

        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a resend token from an earlier onCodeSent, the request is a forced resend.
                // Before any code was sent, it is a plain first request.
                if (forceResendingToken != null) {
                    requestForSms(firebaseAuth, forceResendingToken);
                }
                else {
                    requestForSms(firebaseAuth);
                }
            }
        });

        codeInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Both down and up touches move the cursor to the end, focus the field and show
                // the keyboard. Returning true consumes the event.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                    codeInput.setSelection(codeInput.getText().length());
                    codeInput.requestFocus();
                    System.showKeyboard(FirebasePhoneAuthActivity.this, codeInput);
                    return true;
                }

                return false;
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                String text = codeInput.getText().toString();
                // Each of the first six characters goes into its own box; for example, "123" fills
                // boxes one to three. Text of seven or more characters leaves the boxes as they
                // were.
                if (text.length() > 0 && text.length() < 7) {

                    for (int i = 0; i < text.length(); i++) {
                        ((TextView) findViewById(VERIFICATION_CODE_BOXES[i])).setText(text.substring(i, (i + 1)));
                    }
                }

                // Boxes past the text length are cleared, so deleting characters empties the
                // trailing boxes. At six or more characters this loop does not run.
                for (int i = text.length(); i < 6; i++) {
                    ((TextView) findViewById(VERIFICATION_CODE_BOXES[i])).setText("");
                }

                // Exactly six characters hide the keyboard and enable the verify button in its
                // active style. Any other length disables it with the outlined style.
                if (codeInput.getText().toString().length() == 6) {

                    System.hideKeyboard(FirebasePhoneAuthActivity.this);
                    verifyButton.setEnabled(true);
                    verifyButton.setTextColor(getResources().getColor(R.color.parkeasyTextpurewhite));
                    verifyButton.setBackground(getResources().getDrawable(R.drawable.blue_box));
                }
                else {

                    verifyButton.setEnabled(false);
                    verifyButton.setTextColor(getResources().getColor(R.color.parkeasyBgblue));
                    verifyButton.setBackground(getResources().getDrawable(R.drawable.white_content_blue_line_button));
                }
            }
        });

        // The gray style stays until the text watcher first restyles the button.
        verifyButton.setBackground(getResources().getDrawable(R.drawable.gray_rounded_box));
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An auto-detected credential takes priority. It is cleared after use, so the next
                // press builds one from the typed code.
                if (phoneAuthCredential != null) {
                    signInWithPhoneAuthCredential(phoneAuthCredential);
                    phoneAuthCredential = null;
                }
                else if (verificationId != null) {

                    if (codeInput.getText().toString().length() != 6) {
                        Toast.makeText(FirebasePhoneAuthActivity.this, "Invalid verification code length", Toast.LENGTH_SHORT).show();
                    }
                    else {

                        // Builds the credential from the stored verification id and the six typed
                        // characters.
                        phoneAuthCredential = PhoneAuthProvider.getCredential(verificationId, codeInput.getText().toString());
                        signInWithPhoneAuthCredential(phoneAuthCredential);
                        phoneAuthCredential = null;
                    }

                }
                else {
                    Toast.makeText(FirebasePhoneAuthActivity.this, "Unable to proceed verification, no verification id found", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        // After the default back handling, the caller receives an INTERRUPTED error if a callback
        // is still registered.
        super.onBackPressed();
        failFirebasePhoneAuthCallback(new Result.Error(ErrorCode.ErrorCause.INTERRUPTED));
    }

    //endregion
    //////////////////////////////////////
    //region : VERIFICATION
    //////////////////////////////////////

    private void requestForSms(FirebaseAuth firebaseAuth, PhoneAuthProvider.ForceResendingToken... token) {

        // Clears any earlier code and shows a progress dialog. The completion, failure and
        // code-sent callbacks below each dismiss it.
        codeInput.setText("");
        ParkeasyProgressDialog.show(this, "Contacting server...");

        PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.v(TAG, "Verification code detected");
                Log.d(TAG, "onVerificationCompleted:" + credential);

                ParkeasyProgressDialog.dismiss();

                codeInput.setEnabled(true);
                phoneAuthCredential = credential;
                // When Firebase supplies the SMS code, it is written to the input; the text
                // watcher then fills the boxes and enables verify for the user to press. Without a
                // code, sign-in starts at once with the credential.
                if (credential.getSmsCode() != null) {
                    codeInput.setText(credential.getSmsCode());
                }
                else {
                    signInWithPhoneAuthCredential(credential);
                }
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.v(TAG, "Verification failed");

                ParkeasyProgressDialog.dismiss();

                Result.Error error = null;

                // Invalid credentials and too many requests get their own error causes, and any
                // other Firebase exception becomes UNKNOWN_FIREBASE_ERROR. Each case ends the flow
                // through the failure callback.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    error = new Result.Error(ErrorCode.ErrorCause.INVALID_FIREBASE_CREDENTIAL);
                    failFirebasePhoneAuthCallback(error);
                }
                else if (e instanceof FirebaseTooManyRequestsException) {
                    error = new Result.Error(ErrorCode.ErrorCause.TOO_MANY_REQUEST);
                    failFirebasePhoneAuthCallback(error);
                }
                else {
                    error = new Result.Error(ErrorCode.ErrorCause.UNKNOWN_FIREBASE_ERROR);
                    failFirebasePhoneAuthCallback(error);
                }
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {

                Log.v(TAG, "Code sent, timestamp: " + WorldTime.currentTimeMillis());
                Log.d(TAG, "onCodeSent:" + verificationId);

                ParkeasyProgressDialog.dismiss();

                // Stores the id and resend token for later verify and resend presses. The send
                // button is then locked with a count of 10.
                FirebasePhoneAuthActivity.this.verificationId = verificationId;
                FirebasePhoneAuthActivity.this.forceResendingToken = token;
                disableSendSmsButton(10);

                codeInput.setEnabled(true);

                // Ticks every 1000 ms over 10000 ms. Each tick relabels the button with 10 minus
                // the tick counter, so counter 3 shows "Resend Code (7)", and termination
                // re-enables it. runOnUiThread moves these view changes onto the UI thread.
                new CountdownTimer(FirebasePhoneAuthActivity.this)
                        .registerCallback(10000L, 1000L, new CountdownTimer.CountdownCallback() {

                            @Override
                            public void onInterval(int triggerCounter) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        disableSendSmsButton(10 - triggerCounter);
                                    }
                                });
                            }

                            @Override
                            public void onTerminated() {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        enableSendSmsButton();
                                    }
                                });

                            }

                        });
            }

            // Nothing happens here, so the stored verification id stays usable for a typed code.
            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {
            }
        };

        // Passing a token selects the resend variant, and only the first token is used. Both
        // variants share the number, the 60-second timeout, this activity and the callbacks.
        if (token.length > 0) {

            Log.v(TAG, "verify phone number call with force resending token, timestamp: " + WorldTime.currentTimeMillis());
            PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(firebaseAuth)
                    .setPhoneNumber(phoneNumber)
                    .setTimeout(60L, TimeUnit.SECONDS)
                    .setActivity(this)
                    .setCallbacks(callbacks)
                    .setForceResendingToken(token[0])
                    .build());
        }
        else {

            Log.v(TAG, "verify phone number call, timestamp: " + WorldTime.currentTimeMillis());
            PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(firebaseAuth)
                    .setPhoneNumber(phoneNumber)
                    .setTimeout(60L, TimeUnit.SECONDS)
                    .setActivity(this)
                    .setCallbacks(callbacks)
                    .build());
        }


    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {

        // This dialog is dismissed on every outcome below: token success, token failure or
        // rejected sign-in.
        ParkeasyProgressDialog.show(this, "Contacting Server...");
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            FirebaseUser user = task.getResult().getUser();
                            // The signed-in user's ID token is fetched without forcing a refresh.
                            // That token and the user's phone number become the reported
                            // credential.
                            Task<GetTokenResult> tokenResultTask = user.getIdToken(false);

                            tokenResultTask.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(@NonNull Task<GetTokenResult> task) {

                                    ParkeasyProgressDialog.dismiss();

                                    if (task.isSuccessful()) {
                                        successFirebasePhoneAuthCallback(user.getPhoneNumber(), tokenResultTask.getResult().getToken());
                                    }
                                    else {
                                        Result.Error error = new Result.Error(ErrorCode.ErrorCause.FIREBASE_ID_TOKEN_MISSING);
                                        failFirebasePhoneAuthCallback(error);
                                    }
                                }
                            });

                            // A failed token task reaches both the completion listener above and
                            // this one. Whichever reports second finds the callback already
                            // cleared and does nothing beyond dismissing the dialog.
                            tokenResultTask.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {

                                    ParkeasyProgressDialog.dismiss();

                                    Result.Error error = new Result.Error(ErrorCode.ErrorCause.FIREBASE_ID_TOKEN_MISSING);
                                    failFirebasePhoneAuthCallback(error);
                                }
                            });
                        }
                        else {
                            // A rejected sign-in does not end the flow. The input is cleared for
                            // another attempt and the callback stays registered.
                            ParkeasyProgressDialog.dismiss();

                            codeInput.setText("");
                            Toast.makeText(FirebasePhoneAuthActivity.this, "Invalid verification code", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * Restores the active label, colour and background once the resend countdown ends.
     */
    private void enableSendSmsButton() {

        sendSmsButton.setText("Resend Code");
        sendSmsButton.setTextColor(getResources().getColor(R.color.parkeasyTextpurewhite));
        sendSmsButton.setEnabled(true);
        sendSmsButton.setBackground(getResources().getDrawable(R.drawable.blue_box));
    }

    /**
     * Shows the remaining seconds in the label and disables the button in the outlined style; for
     * example, 7 gives "Resend Code (7)".
     */
    private void disableSendSmsButton(int seconds) {

        sendSmsButton.setText("Resend Code (" + seconds + ")");
        sendSmsButton.setTextColor(getResources().getColor(R.color.parkeasyBgblue));
        sendSmsButton.setEnabled(false);
        sendSmsButton.setBackground(getResources().getDrawable(R.drawable.white_content_blue_line_button));
    }

    //endregion


}
