package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.FacebookSdk;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.phone_authentication.FirebasePhoneAuthActivity;
import com.telvono.parkeasy_android.helpers.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in by phone and by Facebook, signing up, the sign-in page of the drawer and the terms.
 * The country code picker starts on Malaysia (+60); the SMS code is the number's last six digits.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AccountTestBase {

    @Test
    public void aKnownNumberSignsInWithItsSmsCodeAfterAWrongOneAndAResend() {
        AppHost.signUp(app, "+60123456789", "Aina", "aina@mail.example.com");
        AuthManagerImpl.getInstance(app).logout();
        main = AppHost.startApp();

        SignIn signIn = openSignIn(main);
        FirebasePhoneAuthActivity smsScreen = requestCode(signIn, "123456789");
        AppHost.pass(9000);
        AppHost.waitUntil("resend is offered", () -> text(smsScreen, R.id.sms_button).equals("Resend Code"));
        smsScreen.findViewById(R.id.sms_button).performClick();
        AppHost.waitUntil("the code is sent again", () -> text(smsScreen, R.id.sms_button).startsWith("Resend Code ("));

        enterCode(smsScreen, "000000");
        AppHost.pass(200);
        assertEquals("Invalid verification code", ShadowToast.getTextOfLatestToast());
        assertFalse(smsScreen.isFinishing());

        enterCode(smsScreen, "456789");
        AppHost.waitUntil("sign-in closes", signIn::isFinishing);
        AppHost.waitUntil("the toolbar shows the credit", () -> text(main, R.id.credit_bar_credits).equals("10.00"));
        assertEquals(View.GONE, main.findViewById(R.id.credit_bar_sign_in_layout).getVisibility());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppHost.waitUntil("the drawer names the user", () -> "Aina".equals(
                ((TextView) main.getDrawerHeaderView().findViewById(R.id.nav_drawer_name)).getText().toString()));
    }

    @Test
    public void aNewNumberSignsUpWithAValidEmailAndClaimsTheStoredReferralCode() {
        AppHost.signUp(app, "+60111222333", "Aina", "aina@mail.example.com");
        AuthManagerImpl.getInstance(app).logout();
        // the backend replacement names its first user's referral code after her name
        SharedPref.setUnclaimedReferralCode(app, "AINA1000");
        main = AppHost.startApp();

        SignIn signIn = openSignIn(main);
        enterCode(requestCode(signIn, "123456789"), "456789");
        VerifyAccount form = AppHost.next(signIn, VerifyAccount.class);
        assertEquals("+60123456789", text(form, R.id.edittext_phone_no));
        type(form, R.id.edittext_name, "Budi");
        type(form, R.id.edittext_email, "budi@mail");
        click(form, "Confirm");
        assertEquals(View.VISIBLE, form.findViewById(R.id.error_email).getVisibility());
        assertFalse(MainActivity.signedIn(form));

        type(form, R.id.edittext_email, "budi@mail.example.com");
        click(form, "Confirm");
        AppHost.waitUntil("the welcome popup adds the referral credits",
                () -> AppHost.visibleTexts(form).contains("15"));
        assertNull(SharedPref.getUnclaimedReferralCode(form));
        click(form, "Ok, got it!");
        assertTrue(form.isFinishing());
        assertTrue(MainActivity.signedIn(main));
    }

    @Test
    public void facebookSignsANewUserUpThroughThePhoneCheckAndSignsThemInNextTime() {
        main = AppHost.startApp();

        SignIn signIn = openSignIn(main);
        click(signIn, "Continue with Facebook");
        VerifyAccount form = AppHost.next(signIn, VerifyAccount.class);
        assertEquals(FacebookSdk.STAND_IN_USER_NAME, text(form, R.id.edittext_name));
        type(form, R.id.edittext_phone_no, "198765432");
        click(form, "Confirm");
        enterCode(smsScreen(form), "765432");
        AppHost.waitUntil("the welcome popup shows the free credits", () -> AppHost.visibleTexts(form).contains("10"));
        click(form, "Ok, got it!");
        assertTrue(form.isFinishing());

        AuthManagerImpl.getInstance(main).logout();
        SignIn again = openSignIn(main);
        click(again, "Continue with Facebook");
        AppHost.waitUntil("sign-in closes", again::isFinishing);
        assertTrue(MainActivity.signedIn(main));
    }

    @Test
    public void eachPageThatNeedsSignInOffersItAndSignInShowsTheTerms() {
        main = AppHost.startApp();

        int[] pages = {R.id.b2c_ticket, R.id.add_credits, R.id.promo_code, R.id.memberships, R.id.account_settings,
                R.id.feedback};
        for (int page : pages) {
            main.getNavigationView().getMenu().performIdentifierAction(page, 0);
            AppHost.pass(200);
            assertTrue(AppHost.visibleTexts(main).contains("Please sign in to use this page."));
        }
        main.findViewById(R.id.sign_in_redirect).performClick();
        SignIn signIn = AppHost.next(main, SignIn.class);
        signIn.findViewById(R.id.tnc_button).performClick();
        TnC_Activity terms = AppHost.next(signIn, TnC_Activity.class);
        assertTrue(AppHost.visibleTexts(terms).contains("Terms and Condition"));
        assertEquals("http://www.terms-site.example/terms",
                shadowOf((WebView) terms.findViewById(R.id.tnc_webview)).getLastLoadedUrl());
    }

    private static SignIn openSignIn(MainActivity main) {
        main.findViewById(R.id.credit_bar_sign_in_layout).performClick();
        return AppHost.next(main, SignIn.class);
    }

    /** Continues with the Malaysian number typed on the sign-in page; returns the SMS screen once the code is sent. */
    private static FirebasePhoneAuthActivity requestCode(SignIn signIn, String digits) {
        type(signIn, R.id.mobile_no_edittext, digits);
        signIn.findViewById(R.id.digits_auth_button).performClick();
        return smsScreen(signIn);
    }

    /** The SMS code screen the activity started, once its code is sent. */
    private static FirebasePhoneAuthActivity smsScreen(Activity from) {
        FirebasePhoneAuthActivity smsScreen = AppHost.next(from, FirebasePhoneAuthActivity.class);
        AppHost.waitUntil("the code is sent", () -> text(smsScreen, R.id.sms_button).startsWith("Resend Code ("));
        return smsScreen;
    }

    private static void enterCode(FirebasePhoneAuthActivity smsScreen, String code) {
        type(smsScreen, R.id.code, code);
        smsScreen.findViewById(R.id.verify_button).performClick();
    }
}
