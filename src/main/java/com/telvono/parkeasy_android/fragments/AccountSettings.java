/*
 * Shows the signed-in user's profile in editable fields and lets the user save name, email and
 * phone changes, toggle the cellular-call permission, sign out, or delete the account.
 * onActivityCreated finds the views in the host activity and fills them from the current
 * AuthSession through refreshEditTextContent, which also records the original values that the text
 * watchers compare against to reveal the save button. Saving and deleting post to the server
 * through ParkeasyHttpHandler, and their JSON replies are decoded into success or error popups; on
 * success the session is either rewritten or cleared. The auth-change listener registered on
 * creation keeps the switch in step with the session and is removed again in onDestroyView.
 */
package com.telvono.parkeasy_android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthenticationChangeListener;
import com.telvono.parkeasy_android.custom_activities.FragmentActivity;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification.ParkeasyNotification;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.entities.Profile;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.fragments.wrapper.ParkeasyFragmentManager;
import com.telvono.parkeasy_android.fragments.wrapper.SignInRequiredFragment;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;
import com.stripe.android.CustomerSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on SignInRequiredFragment for onFragmentResume, getContainerActivity and onBackPressed,
 * which the resume logic and the popups call.
 */
public class AccountSettings extends SignInRequiredFragment {

    private static final String TAG = "AccountSettings";
    TextView signOut;
    Button updateUserProfileButton;
    Button deleteUserAccountButton;
    EditText carPlateEditText;
    EditText nameEditText;
    EditText emailEditText;
    EditText phoneNumberEditText;
    TextView nameTextView;
    TextView emailTextView;
    TextView phoneNumberTextView;
    TextView nameError;
    TextView emailError;
    TextView phoneNumberError;
    ImageView nameImgError;
    ImageView emailImgError;
    ImageView phoneNumberImgError;
    /**
     * The profile values last loaded by refreshEditTextContent; each text watcher compares its
     * field's text against one of these to decide whether edits exist. They start as empty strings
     * so a comparison made before the first refresh still has a non-null receiver.
     */
    String originalName = "";
    String originalEmail = "";
    String originalPhoneNumber = "";
    /**
     * Host activity saved in onAttach; the save and delete requests use it to look up
     * AuthManagerImpl.
     */
    Activity context;
    SwitchCompat gsmModeSwitch;
    /**
     * Held so onDestroyView can unregister the exact instance that was added; a new anonymous
     * listener would not match it.
     */
    AuthenticationChangeListener authChangeListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the framework adds the returned view itself. Views
        // are looked up later through getActivity rather than through this view.
        View view = inflater.inflate(R.layout.fragment_account_settings, container, false);


        return view;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        // Stored so later request-building code can reach AuthManagerImpl without calling
        // getActivity.
        this.context = context;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each view is found through the host activity's hierarchy, which contains this fragment's
        // inflated layout by the time onActivityCreated runs.
        signOut = getActivity().findViewById(R.id.sign_out_button);
        signOut.setOnClickListener(v -> signOut());

        updateUserProfileButton = getActivity().findViewById(R.id.update_user_profile_button);
        updateUserProfileButton.setOnClickListener( view -> updateUserProfile());

        deleteUserAccountButton = getActivity().findViewById(R.id.delete_user_account_button);
        deleteUserAccountButton.setOnClickListener(view -> deleteUserAccountButton());




        nameEditText = (EditText) getActivity().findViewById(R.id.acc_name);
        emailEditText = (EditText) getActivity().findViewById(R.id.acc_email);
        phoneNumberEditText = (EditText) getActivity().findViewById(R.id.acc_phone);
        carPlateEditText = (EditText) getActivity().findViewById(R.id.acc_carplate);



        // Only name and email can be typed into; phone and car plate are displayed but disabled.
        nameEditText.setEnabled(true);
        emailEditText.setEnabled(true);
        phoneNumberEditText.setEnabled(false);
        carPlateEditText.setEnabled(false);

        nameTextView = (TextView) getActivity().findViewById(R.id.name_acc_text);
        emailTextView = (TextView) getActivity().findViewById(R.id.email_acc_text);
        phoneNumberTextView = (TextView) getActivity().findViewById(R.id.phone_no_acc_text);


        nameError = (TextView) getActivity().findViewById(R.id.error_name);
        emailError = (TextView) getActivity().findViewById(R.id.error_email);
        phoneNumberError = (TextView) getActivity().findViewById(R.id.error_phone_no);
        nameImgError = (ImageView) getActivity().findViewById(R.id.name_error_image);
        emailImgError = (ImageView) getActivity().findViewById(R.id.email_error_image);
        phoneNumberImgError = (ImageView) getActivity().findViewById(R.id.phone_no_error_image);

        gsmModeSwitch = getActivity().findViewById(R.id.gsm_mode_switch);

        // The switch starts from the session's cellular-call permission only when logged in;
        // otherwise it keeps its layout default.
        AuthManager authManager = AuthManagerImpl.getInstance(getActivity());
        if (authManager.isLoggedIn())
            gsmModeSwitch.setChecked(authManager.getAuthSession().getCellularCallPermission());

        // On each successful auth change the switch is reset to the session value. That setChecked
        // fires the checked-change listener below, but that listener contacts the server only when
        // the switch differs from the session, so the sync sends no request.
        authManager.addAuthChangeListener(authChangeListener = new AuthenticationChangeListener() {
            @Override
            public void onAuthChange(Result<AuthSession> authChanged) {
                if (authChanged.isSuccess())
                    gsmModeSwitch.setChecked(authManager.getAuthSession().getCellularCallPermission());
            }
        });

        // Sends a switch change to the server and keeps the session as the reference value that
        // the comparison below checks against.
        gsmModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (authManager.isLoggedIn()) {
                    User user = UserManager.getInstance(getActivity()).getUser(authManager.getAuthSession());
                    // This comparison is what stops loops: when the failure branch flips the
                    // switch back, or the auth listener syncs it, the switch equals the session
                    // again and no request is made.
                    if (authManager.getAuthSession().getCellularCallPermission() != gsmModeSwitch.isChecked()) {
                        ParkeasyProgressDialog.show(getActivity(), "Contacting server...");
                        user.changeCellularCallPermission(gsmModeSwitch.isChecked(), result -> {
                            ParkeasyProgressDialog.dismiss();

                            if (result.isSuccess()) {
                                // The session is updated only after the server accepts the change,
                                // so until then it still holds the value that a failed request
                                // reverts to.
                                authManager.storeAuthSessionData(gsmModeSwitch.isChecked());

                                // The successful result is passed to the notification manager for
                                // display.
                                ParkeasyNotification.getManager().push(result.getResult());
                            } else {
                                gsmModeSwitch.setChecked(!gsmModeSwitch.isChecked());  //Toggle back to original setting

                                // The server's error text is appended to the fixed message; the
                                // switch has already been reverted by this point.
                                Popup.oneButtonPopup(getActivity(), "Oops!",
                                    "Unable to toggle your setting. " + result.getError(),
                                    "Ok, got it");
                            }
                        });
                    }
                }
            }
        });

        setHasOptionsMenu(true);

        // Runs before the watchers are attached, so these first setText calls cannot reveal the
        // save button.
        refreshEditTextContent();

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try{
                    // This only ever shows the button; typing the field back to its original value
                    // leaves it visible.
                    if(!originalName.equals(charSequence.toString())){
                        updateUserProfileButton.setVisibility(View.VISIBLE);
                    }
                }catch(Exception e){
                    Log.d(TAG, "name onTextChanged --- error : " +e.getMessage());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                try{
                    // Same check as for the name, against originalEmail.
                    if(!originalEmail.equals(charSequence.toString())){
                        updateUserProfileButton.setVisibility(View.VISIBLE);
                    }
                }catch(Exception e){
                    Log.d(TAG, "email onTextChanged --- error : " +e.getMessage());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                try{
                    // Phone is disabled for typing, so this fires only when refreshEditTextContent
                    // sets the text.
                    if(!originalPhoneNumber.equals(charSequence.toString())){
                        updateUserProfileButton.setVisibility(View.VISIBLE);
                    }
                }catch(Exception e){
                    Log.d(TAG, "phoneNumber onTextChanged --- error : " +e.getMessage());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });



    }



    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // The toolbar style and the credit bar are set on each resume, since other fragments in
        // the same container may change them.
        getContainerActivity().swapToolbarTitleStyle(FragmentActivity.ToolbarTitleStyle.TEXT);

       getContainerActivity().setCreditBarLayoutVisibility(View.VISIBLE);

        // Refreshing sets each field's text before its original value, so the watchers may reveal
        // the save button here; the forced hide at the end of this method undoes that.
        refreshEditTextContent();

        // Resume clears any visible name, email and phone error text and icons and restores each
        // label to the normal text colour.
        if(nameError.getVisibility() == View.VISIBLE){
            nameError.setVisibility(View.GONE);

        }
        if(nameImgError.getVisibility() == View.VISIBLE){
            nameImgError.setVisibility(View.GONE);

        }
        nameTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.parkeasyTextlightblack));

        if(emailError.getVisibility() == View.VISIBLE){
            emailError.setVisibility(View.GONE);

        }
        if(emailImgError.getVisibility() == View.VISIBLE){
            emailImgError.setVisibility(View.GONE);

        }
        emailTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.parkeasyTextlightblack));


        if(phoneNumberError.getVisibility() == View.VISIBLE){
            phoneNumberError.setVisibility(View.GONE);

        }

        if(phoneNumberImgError.getVisibility() == View.VISIBLE){
            phoneNumberImgError.setVisibility(View.GONE);

        }
        phoneNumberTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.parkeasyTextlightblack));

        // force hide save update
        updateUserProfileButton.setVisibility(View.INVISIBLE);


    }

    /**
     * The sign-in listener added in onActivityCreated holds this page, so it goes with the view.
     */
    @Override
    public void onDestroyView() {
        // Looked up with the application context; the listener is removed before super so it is
        // gone before the views it touches are released.
        AuthManagerImpl.getInstance(getActivity().getApplicationContext()).removeAuthChangeListener(authChangeListener);
        super.onDestroyView();
    }

    private void signOut() {
        // Confirmation first; the actual sign-out runs only from the popup's first button.
        twoButtonPopup("Where are you going?", "No! Seriously are you going?!", "Yes", "Cancel");
    }

    /**
     * Builds a full-screen PopupWindow from popup_two_button. Despite the generic parameters, the
     * first button always performs sign-out and the second only dismisses.
     */
    private void twoButtonPopup(String title, String message, String button1Txt, String button2Txt) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_two_button, null);

        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        // MATCH_PARENT in both directions makes the window cover the screen, and
        // setOutsideTouchable(false) means touches outside it do not dismiss it.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(popupView);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        TextView titleTextView = popupView.findViewById(R.id.title);
        TextView messageTextView = popupView.findViewById(R.id.message);
        titleTextView.setText(title);
        // The message is followed by the character built from a code point through
        // getEmijoByUnicode.
        messageTextView.setText(String.format("%s%s", message, getEmijoByUnicode(0x1F61E)));


        Button button1 = (Button) popupView.findViewById(R.id.button1);
        ((Button) popupView.findViewById(R.id.button1)).setText(button1Txt);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sign-in is checked again at the moment Yes is tapped; when it fails, the popup
                // just closes and nothing is cleared.
                if (MainActivity.signedIn(getActivity())) {
                    ParkeasyFragmentManager.showFragment(getActivity(), "ParkEasy");

                    AuthManager authManager = AuthManagerImpl.getInstance(getActivity());

                    // Uses the current session to reach the user's ticket manager, so reservation
                    // data is cleared before logout runs.
                    UserManager.getInstance(getContainerActivity())
                            .getUser(authManager.getAuthSession())
                            .getTicketManager()
                            .clearReservationDatabase(getContainerActivity());

                    // After the app session ends, the Firebase sign-in, the Stripe customer
                    // session and the stored payment and country preferences are cleared as well.
                    authManager.logout();
                    FirebaseAuth.getInstance().signOut();
                    CustomerSession.endCustomerSession();
                    SharedPref.clearAllPaymentMethodInfo(getContext());
                    SharedPref.clearFilteredCountry(getContext());
                }
                popupWindow.dismiss();

            }
        });


        Button button2 = (Button) popupView.findViewById(R.id.button2);
        ((Button) popupView.findViewById(R.id.button2)).setText(button2Txt);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

    }

    /**
     * Sends all three fields whether or not each one changed. The save button is hidden as soon as
     * the request is made; the reply arrives later through the callbacks.
     */
    private void updateUserProfile(){
        ParkeasyProgressDialog.show(getActivity(), "Saving ... ");
        ParkeasyHttpHandler authSession = new ParkeasyHttpHandler(Url.UPDATE_USER_PROFILE,
                new ParkeasyHttpHandler.ParkeasyRestResponse() {
                    @Override
                    public void onRequestSuccess(String response) {
                        // Both callbacks dismiss the progress dialog first, so it closes whether
                        // the request succeeds or fails.
                        ParkeasyProgressDialog.dismiss();
                        decodeUpdateUserProfilePostResult(response);
                    }

                    @Override
                    public void onRequestFail(Result.Error error) {
                        ParkeasyProgressDialog.dismiss();
                        updateUserProfileErrorPopup(error.getErrorMessage());
                    }
                }
        ).timeout(9999999).requestMethod(HttpRequestHandler.HttpMethod.POST);

        // The current session is attached so the server can tell which account to update; the
        // three fields go as named parameters.
        authSession.putAuthSession(AuthManagerImpl.getInstance(context).getAuthSession());
        authSession.putParameter("user_name", nameEditText.getText().toString());
        authSession.putParameter("user_email", emailEditText.getText().toString());
        authSession.putParameter("user_phone_number", phoneNumberEditText.getText().toString());

        authSession.makeRequest();

        updateUserProfileButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Expects a JSON object with a "Status" string. "Success" updates the local session; any other
     * status shows the "Message" text. For example, {"Status":"Failed","Message":"x"} shows an
     * error popup reading x. Malformed JSON or a missing key shows the exception message instead,
     * and a null response does nothing at all.
     */
    private void decodeUpdateUserProfilePostResult(String response){
        if(response != null){
            JSONObject postResultObj;
            try {
                postResultObj = new JSONObject(response);
                String status = postResultObj.getString("Status");
                if(status.equals("Success"))
                {
                    // The popup only waits for a tap, so the session below is rewritten right away
                    // rather than after the user dismisses it.
                    updateUserProfileSuccessPopup();

                    AuthManager authManager = AuthManagerImpl.getInstance(getActivity());
                    AuthSession authSession = authManager.getAuthSession();

                    // The profile is rebuilt from the edited fields, keeping the car from the
                    // current session profile.
                    Profile profile = new Profile(
                            nameEditText.getText().toString(),
                            emailEditText.getText().toString(),
                            phoneNumberEditText.getText().toString(),
                            authSession.getProfile().getCar()
                    );

                    // Storing the session makes the next refreshEditTextContent load the edited
                    // values as the new originals.
                    authSession.setProfile(profile);
                    authManager.storeAuthSessionData(authSession);


                }
                else
                {
                    String errorMsg = postResultObj.getString("Message");
                    updateUserProfileErrorPopup(errorMsg);
                }

            } catch (JSONException e) {
                updateUserProfileErrorPopup(e.getMessage());
            }
        }
    }

    /**
     * Tapping the button leaves this page through onBackPressed.
     */
    public void updateUserProfileSuccessPopup(){

        Popup.oneButtonPopup(getActivity(), "Profile Updated", "Your profile has been successfully updated.", "Ok, got it.", new Popup.ButtonClickListener1() {
            @Override
            public void onButtonClicked() {
                AccountSettings.this.onBackPressed();
            }
        });

    }

    /**
     * The button does nothing, so the user stays on the page; the save button stays hidden until a
     * field differs from its original value again.
     */
    public void updateUserProfileErrorPopup(String errorMsg){
        Popup.oneButtonPopup(getActivity(), "Error", errorMsg, "Ok, got it.", new Popup.ButtonClickListener1() {
            @Override
            public void onButtonClicked() {

            }
        });
    }

    /**
     * Only Confirm sends the delete request, which carries nothing but the auth session; Cancel
     * does nothing.
     */
    private void deleteUserAccountButton(){
        Popup.twoButtonPopup(getActivity(), "Are you sure?", "Your user account will be deleted permanently from our primary user account database along with your memberships and any unutilized credits.", "Confirm", "Cancel", new Popup.ButtonClickListener2() {
            @Override
            public void onButton1Clicked() {
                ParkeasyProgressDialog.show(getActivity(), "Deleting ... ");
                ParkeasyHttpHandler authSession = new ParkeasyHttpHandler(Url.DELETE_USER_ACCOUNT,
                        new ParkeasyHttpHandler.ParkeasyRestResponse() {
                            @Override
                            public void onRequestSuccess(String response) {
                                ParkeasyProgressDialog.dismiss();
                                decodeDeleteUserAccountPostResult(response);
                            }

                            @Override
                            public void onRequestFail(Result.Error error) {
                                ParkeasyProgressDialog.dismiss();
                                deleteUserAccountErrorPopup(error.getErrorMessage());
                            }
                        }
                ).timeout(9999999).requestMethod(HttpRequestHandler.HttpMethod.POST);

                // No parameters beyond the session are added.
                authSession.putAuthSession(AuthManagerImpl.getInstance(context).getAuthSession());

                authSession.makeRequest();
            }

            @Override
            public void onButton2Clicked() {

            }
        });


    }

    /**
     * Uses the same Status and Message format as the profile reply. On success it clears the same
     * local state as sign-out and then switches fragments through ParkeasyFragmentManager. A null
     * response does nothing.
     */
    private void decodeDeleteUserAccountPostResult(String response){
        if(response != null){
            JSONObject postResultObj;
            try {
                postResultObj = new JSONObject(response);
                String status = postResultObj.getString("Status");
                if(status.equals("Success"))
                {
                    deleteUserAccountSuccessPopup();

                    // Unlike sign-out, the external sessions and stored preferences are cleared
                    // here before the app logout.
                    FirebaseAuth.getInstance().signOut();
                    CustomerSession.endCustomerSession();
                    SharedPref.clearAllPaymentMethodInfo(getContext());
                    SharedPref.clearFilteredCountry(getContext());
                    // The ticket manager is reached through the current session, so it is used
                    // before logout.
                    AuthManager authManager = AuthManagerImpl.getInstance(getActivity());

                    UserManager.getInstance(getContainerActivity())
                            .getUser(authManager.getAuthSession())
                            .getTicketManager()
                            .clearReservationDatabase(getContainerActivity());

                    authManager.logout();
                    ParkeasyFragmentManager.showFragment(getActivity(), "ParkEasy");

                }
                else
                {
                    String errorMsg = postResultObj.getString("Message");
                    deleteUserAccountErrorPopup(errorMsg);
                }

            } catch (JSONException e) {
                deleteUserAccountErrorPopup(e.getMessage());
            }
        }
    }

    /**
     * Leaves the page through onBackPressed when the button is tapped.
     */
    public void deleteUserAccountSuccessPopup(){
        Popup.oneButtonPopup(getActivity(), "Account deleted", "Your account has been successfully deleted.", "Ok, got it.", new Popup.ButtonClickListener1() {
            @Override
            public void onButtonClicked() {
                AccountSettings.this.onBackPressed();
            }
        });
    }

    /**
     * Unlike the profile error popup, this one also leaves the page when dismissed.
     */
    public void deleteUserAccountErrorPopup(String errorMsg){
        Popup.oneButtonPopup(getActivity(), "Error", errorMsg, "Ok, got it.", new Popup.ButtonClickListener1() {
            @Override
            public void onButtonClicked() {
                AccountSettings.this.onBackPressed();
            }
        });
    }

    private String getEmijoByUnicode(int unicode) {
        // Character.toChars returns one char for a code point up to 0xFFFF and a surrogate pair of
        // two chars above it, so the result may have a length of 2.
        return new String(Character.toChars(unicode));
    }

    /**
     * When there is no session, the fields and the original values keep whatever they held before.
     * The car plate is written only when the profile has a car, so otherwise its previous text
     * remains.
     */
    private void refreshEditTextContent() {
        AuthManager authManager = AuthManagerImpl.getInstance(getActivity());
        AuthSession authSession = authManager.getAuthSession();
        if (authSession != null) {
            Log.d(TAG, "onresume, session not null");

            nameEditText.setText(authSession.getProfile().getName());
            emailEditText.setText(authSession.getProfile().getEmail());

            if (authSession.getProfile().getCar() != null) {
                carPlateEditText.setText(authSession.getProfile().getCar().getCarPlateNumber());
            }
            phoneNumberEditText.setText(authSession.getProfile().getPhoneNumber());

            // The originals are recorded after the fields are set, which is why the watchers
            // compare new text against old originals during a refresh.
            originalName = authSession.getProfile().getName();
            originalEmail = authSession.getProfile().getEmail();
            originalPhoneNumber = authSession.getProfile().getPhoneNumber();

        } else {
            Log.d(TAG, "onresume, session null");
        }
    }




}
