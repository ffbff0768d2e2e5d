/*
 * Drives the sign-in and account screens through AppHost against the backend replacement the rule
 * starts, each test in a fresh process. Tests that need an existing account call AppHost.signUp
 * before startApp, and log out when the sign-in flow itself is under test. The helpers open the
 * sign-in page, request a code for digits typed after the default country code, wait until the SMS
 * screen reports the code sent, and then type and verify a code.
 */
package com.telvono.parkeasy_android;

import static com.telvono.parkeasy_android.AppHost.tap;
import static com.telvono.parkeasy_android.AppHost.text;
import static com.telvono.parkeasy_android.AppHost.type;
import static com.telvono.parkeasy_android.AppHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.FacebookSdk;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.phone_authentication.FirebasePhoneAuthActivity;
import com.telvono.parkeasy_android.fragments.wrapper.ParkeasyFragmentManager;
import com.telvono.parkeasy_android.helpers.SharedPref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in by phone and by Facebook, signing up, the sign-in page of the drawer and the terms;
 * the account settings page. The country code picker starts on Malaysia (+60); the SMS code is the
 * number's last six digits.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The rule starts the backend before each test and ends the app's process after it, so no
     * screens, singletons or sessions carry over between tests.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * The application context lets sign-up and shared preferences run before any screen exists.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aKnownNumberSignsInWithItsSmsCodeAfterAWrongOneAndAResend() {
        AppHost.signUp(app, "+60123456789", "Aina", "aina@mail.example.com");
        // Logging out leaves the server knowing the number while the app starts signed out, so the
        // SMS check finds an account instead of opening the sign-up form.
        AuthManagerImpl.getInstance(app).logout();
        MainActivity main = AppHost.startApp();

        SignIn signIn = openSignIn(main);
        // "123456789" after +60 is the number registered above, so its right code is "456789".
        FirebasePhoneAuthActivity smsScreen = requestCode(signIn, "123456789");
        // 9000 ms lets the resend countdown run out, so the button loses its "(" countdown suffix;
        // clicking it then must start the countdown again.
        AppHost.pass(9000);
        AppHost.waitUntil("resend is offered", () -> text(smsScreen, R.id.sms_button).equals("Resend Code"));
        smsScreen.findViewById(R.id.sms_button).performClick();
        AppHost.waitUntil("the code is sent again", () -> text(smsScreen, R.id.sms_button).startsWith("Resend Code ("));

        enterCode(smsScreen, "000000");
        AppHost.pass(200);
        // A wrong code only toasts; the SMS screen stays open for another try.
        assertEquals("Invalid verification code", ShadowToast.getTextOfLatestToast());
        assertFalse(smsScreen.isFinishing());

        enterCode(smsScreen, "456789");
        AppHost.waitUntil("sign-in closes", signIn::isFinishing);
        // 10.00 matches the 10 free credits the welcome popup shows in the Facebook test.
        AppHost.waitUntil("the toolbar shows the credit", () -> text(main, R.id.credit_bar_credits).equals("10.00"));
        assertEquals(View.GONE, main.findViewById(R.id.credit_bar_sign_in_layout).getVisibility());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The header's name appears once the profile is loaded, so the test waits for it.
        AppHost.waitUntil("the drawer names the user", () -> "Aina".equals(
                ((TextView) main.getDrawerHeaderView().findViewById(R.id.nav_drawer_name)).getText().toString()));
    }

    @Test
    public void aNewNumberSignsUpWithAValidEmailAndClaimsTheStoredReferralCode() {
        // This earlier user's sign-up gives the server the referral code stored next; logging out
        // keeps the app signed out.
        AppHost.signUp(app, "+60111222333", "Aina", "aina@mail.example.com");
        AuthManagerImpl.getInstance(app).logout();
        // the backend replacement names its first user's referral code after her name
        SharedPref.setUnclaimedReferralCode(app, "AINA1000");
        MainActivity main = AppHost.startApp();

        SignIn signIn = openSignIn(main);
        // A number the server does not know goes on from the SMS screen to VerifyAccount instead
        // of closing sign-in.
        enterCode(requestCode(signIn, "123456789"), "456789");
        VerifyAccount form = AppHost.next(signIn, VerifyAccount.class);
        // The phone field arrives filled with the country code and digits.
        assertEquals("+60123456789", text(form, R.id.edittext_phone_no));
        type(form, R.id.edittext_name, "Budi");
        // An address with no dotted domain suffix must show the email error and must not sign in.
        type(form, R.id.edittext_email, "budi@mail");
        tap(form, "Confirm");
        assertEquals(View.VISIBLE, form.findViewById(R.id.error_email).getVisibility());
        assertFalse(MainActivity.signedIn(form));

        type(form, R.id.edittext_email, "budi@mail.example.com");
        tap(form, "Confirm");
        // 15 rather than the plain 10 shows the referral credit was added.
        AppHost.waitUntil("the welcome popup adds the referral credits", () -> visibleTexts(form).contains("15"));
        assertNull(SharedPref.getUnclaimedReferralCode(form));
        tap(form, "Ok, got it!");
        assertTrue(form.isFinishing());
        assertTrue(MainActivity.signedIn(main));
    }

    @Test
    public void facebookSignsANewUserUpThroughThePhoneCheckAndSignsThemInNextTime() {
        // No earlier sign-up, so the Facebook account is new to the server.
        MainActivity main = AppHost.startApp();

        SignIn signIn = openSignIn(main);
        tap(signIn, "Continue with Facebook");
        VerifyAccount form = AppHost.next(signIn, VerifyAccount.class);
        // The name field is filled from the Facebook profile.
        assertEquals(FacebookSdk.STAND_IN_USER_NAME, text(form, R.id.edittext_name));
        // With the +60 default, the right code for this number is "765432".
        type(form, R.id.edittext_phone_no, "198765432");
        tap(form, "Confirm");
        // Here the SMS screen is started by the form, not by SignIn.
        enterCode(smsScreen(form), "765432");
        AppHost.waitUntil("the welcome popup shows the free credits", () -> visibleTexts(form).contains("10"));
        tap(form, "Ok, got it!");
        assertTrue(form.isFinishing());

        // Now that the account exists, the same Facebook sign-in closes SignIn directly, with no
        // form.
        AuthManagerImpl.getInstance(main).logout();
        SignIn again = openSignIn(main);
        tap(again, "Continue with Facebook");
        AppHost.waitUntil("sign-in closes", again::isFinishing);
        assertTrue(MainActivity.signedIn(main));
    }

    @Test
    public void eachPageThatNeedsSignInOffersItAndSignInShowsTheTerms() {
        // The app starts signed out, so each page below must show the prompt.
        MainActivity main = AppHost.startApp();

        int[] pages = {R.id.b2c_ticket, R.id.add_credits, R.id.promo_code, R.id.memberships, R.id.account_settings,
                R.id.feedback};
        for (int page : pages) {
            AppHost.openPage(main, page);
            assertTrue(visibleTexts(main).contains("Please sign in to use this page."));
        }
        // The redirect is taken from the last page opened.
        main.findViewById(R.id.sign_in_redirect).performClick();
        SignIn signIn = AppHost.next(main, SignIn.class);
        signIn.findViewById(R.id.tnc_button).performClick();
        TnC_Activity terms = AppHost.next(signIn, TnC_Activity.class);
        assertTrue(visibleTexts(terms).contains("Terms and Condition"));
        // The terms page loads its fixed terms address into the WebView.
        assertEquals("https://www.terms-site.example/terms",
                shadowOf((WebView) terms.findViewById(R.id.tnc_webview)).getLastLoadedUrl());
    }

    @Test
    public void theProfileSavesANewNameAndShowsTheServersRefusalOfAnEmptyOne() {
        MainActivity main = accountSettings();

        // An empty name is not stopped in the app: it is sent, and the server's error text shows
        // in a popup dismissed with "Ok, got it.".
        type(main, R.id.acc_name, "");
        tap(main, "Save");
        AppHost.waitUntil("the refusal shows", () -> visibleTexts(main).contains("Missing user_name."));
        tap(main, "Ok, got it.");

        type(main, R.id.acc_name, "Aina Rahman");
        // The Save button shows once the name differs from the saved one.
        assertEquals(View.VISIBLE, main.findViewById(R.id.update_user_profile_button).getVisibility());
        tap(main, "Save");
        AppHost.waitUntil("the profile is saved", () -> visibleTexts(main).contains("Profile Updated"));
        // A saved name is also written to the local session's profile.
        assertEquals("Aina Rahman", AuthManagerImpl.getInstance(main).getAuthSession().getProfile().getName());
    }

    @Test
    public void theCallPermissionSwitchTellsTheServerAndFlipsBackWhenItCannot() {
        MainActivity main = accountSettings();
        SwitchCompat calls = main.findViewById(R.id.gsm_mode_switch);
        // The switch starts on for a new account.
        assertTrue(calls.isChecked());

        // Turning it off posts to the server; the toolbar echoes the server's answer, and the
        // session then keeps false.
        calls.performClick();
        AppHost.waitUntil("the server's answer shows", () -> text(main, R.id.toolbar_notification_text)
                .equals("Our staff will not call you on your phone."));
        assertFalse(AuthManagerImpl.getInstance(main).getAuthSession().getCellularCallPermission());

        // With the backend stopped, turning the switch back on fails; the switch returns to off
        // and the session still holds false, so the two agree.
        host.backend().stop();
        calls.performClick();
        AppHost.waitUntil("the failure shows", () -> visibleTexts(main).contains("Oops!"));
        assertFalse(calls.isChecked());
        assertFalse(AuthManagerImpl.getInstance(main).getAuthSession().getCellularCallPermission());
    }

    @Test
    public void signingOutReturnsToTheLandingPageSignedOut() {
        MainActivity main = accountSettings();

        // Sign Out asks for confirmation before ending the session.
        tap(main, "Sign Out");
        tap(main, "Yes");
        assertFalse(MainActivity.signedIn(main));
        assertTrue(ParkeasyFragmentManager.isShowing(ParkeasyFragmentManager.LandingFragment));
        // Signed out, the toolbar shows its sign-in area again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.credit_bar_sign_in_layout).getVisibility());
    }

    @Test
    public void aConfirmedDeletionRemovesTheAccountAndSignsOut() {
        MainActivity main = accountSettings();

        // Deletion needs the confirmation and the server's answer before the session ends.
        tap(main, "Delete Account");
        tap(main, "Confirm");
        AppHost.waitUntil("the deletion is confirmed", () -> visibleTexts(main).contains("Account deleted"));
        assertFalse(MainActivity.signedIn(main));
        assertTrue(ParkeasyFragmentManager.isShowing(ParkeasyFragmentManager.LandingFragment));
    }

    /** The account settings page of a user who signed up before the app started. */
    private MainActivity accountSettings() {
        // Signing up before startApp makes the app start signed in.
        AppHost.signUp(app, "+60123456789", "Aina", "aina@mail.example.com");
        MainActivity main = AppHost.startApp();
        AppHost.openPage(main, R.id.account_settings);
        // The name from sign-up shows in the profile field.
        assertEquals("Aina", text(main, R.id.acc_name));
        return main;
    }

    private static SignIn openSignIn(MainActivity main) {
        // The toolbar's sign-in area is the entry point to SignIn.
        main.findViewById(R.id.credit_bar_sign_in_layout).performClick();
        return AppHost.next(main, SignIn.class);
    }

    /** Continues with the Malaysian number typed on the sign-in page; returns the SMS screen once the code is sent. */
    private static FirebasePhoneAuthActivity requestCode(SignIn signIn, String digits) {
        // Only the digits are typed; the country code comes from the picker.
        type(signIn, R.id.mobile_no_edittext, digits);
        signIn.findViewById(R.id.digits_auth_button).performClick();
        return smsScreen(signIn);
    }

    /** The SMS code screen the activity started, once its code is sent. */
    private static FirebasePhoneAuthActivity smsScreen(Activity from) {
        FirebasePhoneAuthActivity smsScreen = AppHost.next(from, FirebasePhoneAuthActivity.class);
        // The countdown label is taken as the sign that the code was sent, so a code typed after
        // this has a verification to check.
        AppHost.waitUntil("the code is sent", () -> text(smsScreen, R.id.sms_button).startsWith("Resend Code ("));
        return smsScreen;
    }

    private static void enterCode(FirebasePhoneAuthActivity smsScreen, String code) {
        // Verification answers asynchronously, so callers wait or pass time before they check the
        // result.
        type(smsScreen, R.id.code, code);
        smsScreen.findViewById(R.id.verify_button).performClick();
    }
}
