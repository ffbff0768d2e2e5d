/*
 * Exercises the Free Credit page and the referral flow under Robolectric against the backend the
 * AppHost rule provides. Most tests sign a user up and then start the app through signedIn, which
 * sets the main field the helpers use. Package manager shadows are seeded with share targets and
 * with an install-referrer service bound to a stub, so the share chooser and the referrer lookup
 * resolve inside the test. One test reads a referral code from the backend over HTTP; another
 * points the app at a closed local port to make a request fail, then restores the backend URL.
 */
package com.telvono.parkeasy_android;

import static com.telvono.parkeasy_android.AppHost.balances;
import static com.telvono.parkeasy_android.AppHost.tap;
import static com.telvono.parkeasy_android.AppHost.text;
import static com.telvono.parkeasy_android.AppHost.type;
import static com.telvono.parkeasy_android.AppHost.visibleTexts;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

/** Free Credit: promo codes, the user's referral link and its share, and a referral from the install link. */
@RunWith(RobolectricTestRunner.class)
public class PromoReferralTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * The Robolectric application, used for sign-ups, SharedPref reads and the package-manager
     * shadows.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Null until signedIn or startApp assigns it; every helper that touches views needs it set.
     */
    private MainActivity main;

    @Test
    public void aPromoCodeAddsItsCredits() {
        signedIn();
        claim("welcome5");

        AppHost.waitUntil("the claim is answered", () -> visibleTexts(main).contains("Congratulations!"));
        assertTrue(visibleTexts(main).contains(
                "Promo code claimed: 5 credit(s). Your new balance is 15 credit(s)."));
        assertEquals(List.of("15.00", "15"), balances(main));
    }

    @Test
    public void anEmptyOrUnknownCodeIsRefused() {
        signedIn();
        // An empty code is refused on the device with a toast, while an unknown one goes to the
        // backend and returns a failure dialog; the balance stays at sign-up's 10.00.
        claim("");
        assertEquals("Invalid promotional code, try again.", ShadowToast.getTextOfLatestToast());

        claim("NOSUCHCODE");
        AppHost.waitUntil("the claim is answered", () -> visibleTexts(main).contains("Fail To Redeem Promo Code"));
        assertTrue(visibleTexts(main).contains("This promo code is not valid."));
        assertEquals("10.00", balances(main).get(0));
    }

    @Test
    public void theReferralLinkIsSharedToTheAppChosen() {
        signedIn();
        // Two apps are registered as text share targets; picking Chat starts a send intent for its
        // package, while picking the other starts nothing, as the null check at the end shows.
        shareTargets("com.example.chat", "Chat", "com.facebook.katana", "Facebook");
        AppHost.openPage(main, R.id.promo_code);
        AppHost.waitUntil("the referral link shows",
                () -> text(main, R.id.referral_promo_code_textview).startsWith("app-host.example/refer?c="));
        String code = SharedPref.getPromoCode(context);
        // The link shown is built from the promo code that SharedPref holds once the page has
        // loaded.
        assertEquals("app-host.example/refer?c=" + code, text(main, R.id.referral_promo_code_textview));

        assertEquals(List.of("Chat", "Facebook"), shareAndPick("Chat"));
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.example.chat", shared.getPackage());
        // The shared text ends with the code and then a full https link to the same referral path.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "use this code for free credits - " + code + ". https://www.app-host.example/refer?c=" + code));

        shareAndPick("Facebook");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theReferralCodeIsAskedForAgainAfterATimeout() throws IOException {
        signedIn();
        // The backend URL is kept so it can be restored; meanwhile the app's requests go to a
        // local port with nothing listening.
        String backendUrl = System.getProperty(Url.BASE_URL_PROPERTY);
        System.setProperty(Url.BASE_URL_PROPERTY, "http://localhost:" + freePort() + "/");
        AppHost.openPage(main, R.id.promo_code);
        AppHost.pass(1000);
        // A second after the failed request no error text is shown, and once the URL is restored
        // the link appears without the page being reopened.
        assertFalse(visibleTexts(main).contains("Unable to retrieve promo code"));

        System.setProperty(Url.BASE_URL_PROPERTY, backendUrl);
        AppHost.waitUntil("the referral link shows",
                () -> text(main, R.id.referral_promo_code_textview).startsWith("app-host.example/refer?c="));
    }

    @Test
    public void aReferralFromTheInstallLinkIsClaimedAtSignIn() throws Exception {
        // Amy's referral code is read from the backend; Ben signs up too, and both are logged out
        // so the app starts signed out with Ben's account in place.
        String code = referralCode(AppHost.signUp(context, "+60123400001", "Amy Tan", "amy@example.com"));
        AuthManagerImpl.getInstance(context).logout();
        AppHost.signUp(context, "+60123400002", "Ben Lim", "ben@example.com");
        AuthManagerImpl.getInstance(context).logout();
        // The install referrer carries Amy's code as utm_campaign, which the app must store as the
        // unclaimed referral code when it starts.
        installedFromLink("utm_source=google-play&utm_medium=referral&utm_campaign=" + code);

        main = AppHost.startApp();
        assertEquals(code, SharedPref.getUnclaimedReferralCode(context));
        // The Play Store answers after the landing page has shown; the popup comes the next time it shows.
        AppHost.showAgain(main);
        AppHost.waitUntil("the referral popup shows", () -> visibleTexts(main).contains("Referral code detected"));
        tap(main, "Claim now");
        SignIn signIn = AppHost.next(main, SignIn.class);
        // The number is typed without its +60 prefix.
        type(signIn, R.id.mobile_no_edittext, "123400002");
        signIn.findViewById(R.id.digits_auth_button).performClick();
        FirebasePhoneAuthActivity sms = AppHost.next(signIn, FirebasePhoneAuthActivity.class);
        AppHost.pass(1000);
        type(sms, R.id.code, "400002");
        sms.findViewById(R.id.verify_button).performClick();

        AppHost.waitUntil("the referral is claimed", () -> visibleTexts(signIn).contains("Referral code claimed!"));
        // Once the referral is claimed, the stored unclaimed code is cleared.
        assertNull(SharedPref.getUnclaimedReferralCode(context));
        tap(signIn, "Ok, got it!");
        AppHost.showAgain(main);
        // After the landing page shows again, both balance views read 15.00.
        AppHost.waitUntil("Ben's balance shows the referral credits", () -> balances(main).equals(List.of("15.00", "15.00")));
    }

    /** A user who signed up before the app started, with the sign-up's 10 credits. */
    private void signedIn() {
        AppHost.signUp(context, "+60161234567", "Mei Ling", "user@example.com");
        main = AppHost.startApp();
    }

    /** Opens Free Credit from the drawer and claims the code typed. */
    private void claim(String code) {
        AppHost.openPage(main, R.id.promo_code);
        type(main, R.id.promo_code_edittext, code);
        main.findViewById(R.id.claim_promo_code_button).performClick();
        AppHost.pass(200);
    }

    /** Taps Share Referral Code, picks the app of this name; returns the apps offered. */
    private List<String> shareAndPick(String appName) {
        // Drains activities already recorded on main, so the next getNextStartedActivity call sees
        // only what the share started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens started before the share
        }
        main.findViewById(R.id.share_promo_code_button).performClick();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = chooser.getListView();
        List<String> names = new ArrayList<>();
        // Each row's label is read from its item_share_text view, giving the names in adapter
        // order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_share_text)).getText().toString());
        }
        // indexOf gives -1 for an app not offered, so appName must be one of the names listed.
        int row = names.indexOf(appName);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppHost.pass(200);
        return names;
    }

    /** Apps on the device that take a shared text (package, label pairs). */
    private void shareTargets(String... packagesAndLabels) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Arguments come as package and label pairs; an odd count makes the label lookup run past
        // the array's end.
        for (int i = 0; i < packagesAndLabels.length; i += 2) {
            ResolveInfo target = new ResolveInfo();
            target.nonLocalizedLabel = packagesAndLabels[i + 1];
            target.activityInfo = new ActivityInfo();
            target.activityInfo.packageName = packagesAndLabels[i];
            target.activityInfo.name = packagesAndLabels[i] + ".ShareActivity";
            target.activityInfo.applicationInfo = new ApplicationInfo();
            target.activityInfo.applicationInfo.packageName = packagesAndLabels[i];
            // Each target is registered for a text/plain ACTION_SEND intent, under an activity
            // named after its package.
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, target);
        }
    }

    /**
     * The app was installed from a Play Store link whose referrer is given: the Play Store's
     * install-referrer service answers it.
     */
    private void installedFromLink(String referrer) {
        // The service is registered under the component and the binding action the
        // install-referrer client looks up, and its package is installed so the lookup finds it.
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
        // Binding to the component returns a stub whose c method answers every request with the
        // given referrer and two fixed timestamps 60 seconds apart.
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
        // Posts the session's user id, session id and token as a form body; setDoOutput makes the
        // request a POST, and the reply's PromoCode field is the code returned.
        HttpURLConnection connection = (HttpURLConnection) new URL(host.backend().baseUrl() + "requestPromoCodeJSON2").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("parkeasy_user_id=" + session.getUuid() + "&session_id=" + session.getSessionId()
                    + "&session_token=" + session.getSessionToken()).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("PromoCode");
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket closes at once, so nothing
     * listens there when the app connects.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
