package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.phone_authentication.FirebasePhoneAuthActivity;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.helpers.SharedPref;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PromoReferralTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private TestApp app;

    @Before
    public void startBackend() {
        backend = AppHost.start();
    }

    @After
    public void stopBackend() {
        app.end();
        backend.stop();
        System.clearProperty(Url.BASE_URL_PROPERTY);
    }

    @Test
    public void aPromoCodeAddsItsCredits() {
        app = TestApp.signedIn("+60161234567", "Mei Ling");
        claim("welcome5");

        AppHost.waitUntil("the claim is answered", () -> AppHost.visibleTexts(app.main).contains("Congratulations!"));
        assertTrue(AppHost.visibleTexts(app.main).contains(
                "Promo code claimed: 5 credit(s). Your new balance is 15 credit(s)."));
        assertEquals(List.of("15.00", "15"), app.balances());
    }

    @Test
    public void anEmptyOrUnknownCodeIsRefused() {
        app = TestApp.signedIn("+60161234567", "Mei Ling");
        claim("");
        assertEquals("Invalid promotional code, try again.", ShadowToast.getTextOfLatestToast());

        claim("NOSUCHCODE");
        AppHost.waitUntil("the claim is answered", () -> AppHost.visibleTexts(app.main).contains("Fail To Redeem Promo Code"));
        assertTrue(AppHost.visibleTexts(app.main).contains("This promo code is not valid."));
        assertEquals("10.00", app.balances().get(0));
    }

    @Test
    public void theReferralLinkIsSharedToTheAppChosen() {
        app = TestApp.signedIn("+60161234567", "Mei Ling");
        shareTargets("com.example.chat", "Chat", "com.facebook.katana", "Facebook");
        app.openFromDrawer(R.id.promo_code);
        AppHost.waitUntil("the referral link shows",
                () -> TestApp.text(app.main, R.id.referral_promo_code_textview).startsWith("app-host.example/refer?c="));
        String code = SharedPref.getPromoCode(context);
        assertEquals("app-host.example/refer?c=" + code, TestApp.text(app.main, R.id.referral_promo_code_textview));

        assertEquals(List.of("Chat", "Facebook"), shareAndPick("Chat"));
        Intent shared = shadowOf(app.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.example.chat", shared.getPackage());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "use this code for free credits - " + code + ". https://www.app-host.example/refer?c=" + code));

        shareAndPick("Facebook");
        assertNull(shadowOf(app.main).getNextStartedActivity());
    }

    @Test
    public void theReferralCodeIsAskedForAgainAfterATimeout() throws IOException {
        app = TestApp.signedIn("+60161234567", "Mei Ling");
        String backendUrl = System.getProperty(Url.BASE_URL_PROPERTY);
        System.setProperty(Url.BASE_URL_PROPERTY, "http://localhost:" + freePort() + "/");
        app.openFromDrawer(R.id.promo_code);
        AppHost.pass(1000);
        assertFalse(AppHost.visibleTexts(app.main).contains("Unable to retrieve promo code"));

        System.setProperty(Url.BASE_URL_PROPERTY, backendUrl);
        AppHost.waitUntil("the referral link shows",
                () -> TestApp.text(app.main, R.id.referral_promo_code_textview).startsWith("app-host.example/refer?c="));
    }

    @Test
    public void aReferralFromTheInstallLinkIsClaimedAtSignIn() throws Exception {
        String code = referralCode(AppHost.signUp(context, "+60123400001", "Amy Tan", "amy@example.com"));
        AuthManagerImpl.getInstance(context).logout();
        AppHost.signUp(context, "+60123400002", "Ben Lim", "ben@example.com");
        AuthManagerImpl.getInstance(context).logout();
        installedFromLink("utm_source=google-play&utm_medium=referral&utm_campaign=" + code);

        app = TestApp.start();
        assertEquals(code, SharedPref.getUnclaimedReferralCode(context));
        // The Play Store answers after the landing page has shown; the popup comes the next time it shows.
        app.backToMain();
        AppHost.waitUntil("the referral popup shows", () -> AppHost.visibleTexts(app.main).contains("Referral code detected"));
        TestApp.tap(app.main, "Claim now");
        ActivityController<SignIn> signIn = TestApp.next(app.main, SignIn.class);
        ((EditText) signIn.get().findViewById(R.id.mobile_no_edittext)).setText("123400002");
        signIn.get().findViewById(R.id.digits_auth_button).performClick();
        FirebasePhoneAuthActivity sms = AppHost.next(signIn.get(), FirebasePhoneAuthActivity.class);
        AppHost.pass(1000);
        ((EditText) sms.findViewById(R.id.code)).setText("400002");
        sms.findViewById(R.id.verify_button).performClick();

        AppHost.waitUntil("the referral is claimed", () -> AppHost.visibleTexts(signIn.get()).contains("Referral code claimed!"));
        assertNull(SharedPref.getUnclaimedReferralCode(context));
        TestApp.tap(signIn.get(), "Ok, got it!");
        app.backToMain();
        AppHost.waitUntil("Ben's balance shows the referral credits", () -> app.balances().equals(List.of("15.00", "15.00")));
    }

    /** Opens Free Credit from the drawer and claims the code typed. */
    private void claim(String code) {
        app.openFromDrawer(R.id.promo_code);
        ((EditText) app.main.findViewById(R.id.promo_code_edittext)).setText(code);
        app.main.findViewById(R.id.claim_promo_code_button).performClick();
        AppHost.pass(200);
    }

    /** Taps Share Referral Code, picks the app of this name; returns the apps offered. */
    private List<String> shareAndPick(String appName) {
        while (shadowOf(app.main).getNextStartedActivity() != null) {
            // screens started before the share
        }
        app.main.findViewById(R.id.share_promo_code_button).performClick();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = chooser.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_share_text)).getText().toString());
        }
        int row = names.indexOf(appName);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppHost.pass(200);
        return names;
    }

    /** Apps on the device that take a shared text (package, label pairs). */
    private void shareTargets(String... packagesAndLabels) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        for (int i = 0; i < packagesAndLabels.length; i += 2) {
            ResolveInfo target = new ResolveInfo();
            target.nonLocalizedLabel = packagesAndLabels[i + 1];
            target.activityInfo = new ActivityInfo();
            target.activityInfo.packageName = packagesAndLabels[i];
            target.activityInfo.name = packagesAndLabels[i] + ".ShareActivity";
            target.activityInfo.applicationInfo = new ApplicationInfo();
            target.activityInfo.applicationInfo.packageName = packagesAndLabels[i];
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, target);
        }
    }

    /**
     * The app was installed from a Play Store link whose referrer is given: the Play Store's
     * install-referrer service answers it.
     */
    private void installedFromLink(String referrer) {
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = service.getPackageName();
        playStore.versionCode = 80837300;
        packageManager.installPackage(playStore);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = service.getPackageName();
        resolved.serviceInfo.name = service.getClassName();
        packageManager.addResolveInfoForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), resolved);
        shadowOf(context).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", 1_700_000_000L);
                details.putLong("install_begin_timestamp_seconds", 1_700_000_060L);
                return details;
            }
        });
    }

    /** The referral code the backend gives this user. */
    private String referralCode(AuthSession session) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + "requestPromoCodeJSON2").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("parkeasy_user_id=" + session.getUuid() + "&session_id=" + session.getSessionId()
                    + "&session_token=" + session.getSessionToken()).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("PromoCode");
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
