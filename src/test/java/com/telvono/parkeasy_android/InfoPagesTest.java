/*
 * Walks the drawer's information pages through the UI, checking the screens, toasts and intents
 * each one produces. Each test calls open() first, which starts MainActivity into the field main
 * and picks a drawer item. tapFor() then checks the intents that views start, and the fake
 * WebResourceRequest stands in for a tapped link. The memberships and feedback tests sign a user
 * up first and check results against the backend that AppHost provides.
 */
package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/**
 * The drawer's information pages: more services, help and about us, open to signed-out users;
 * memberships and the app feedback of a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * The open() method sets this field, and the rest of each test reads it.
     */
    private MainActivity main;

    @Test
    public void theUsersMembershipsAreListedAndAFailedRefreshEmptiesTheList() {
        AppHost.signUp(RuntimeEnvironment.getApplication(), "+60123456789", "Aina", "aina@mail.example");
        open(R.id.memberships);

        AppHost.waitUntil("the memberships are listed", () -> AppHost.visibleTexts(main).contains("EV Charging Club"));
        assertTrue(AppHost.visibleTexts(main).containsAll(
                List.of("Season Parking", "Mid Valley Megamall B2", "31 Dec 2027", "30 Jun 2023", "Expired")));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_memberships_layout);
        // The backend is stopped before the refresh so the refresh request fails.
        host.backend().stop();
        // No swipe gesture is simulated. The layout's private listener is fetched by reflection
        // and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        ListView list = main.findViewById(R.id.membership_list_view);
        AppHost.waitUntil("the list is emptied", () -> list.getAdapter().isEmpty());
    }

    @Test
    public void anEmptyFeedbackIsRefusedAndARatingWithACommentIsSent() {
        AppHost.signUp(RuntimeEnvironment.getApplication(), "+60123456789", "Aina", "aina@mail.example");
        open(R.id.feedback);

        main.findViewById(R.id.feedback_submit_button).performClick();
        // Submitting with no comment and no rating only shows the toast, and nothing reaches the
        // backend.
        assertEquals("Please fill in the comment or rate us to submit feedback.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.backend().feedback().isEmpty());

        Button rate3 = main.findViewById(R.id.rate3);
        rate3.performClick();
        // White text marks rate3 as the selected rating.
        assertEquals(Color.WHITE, rate3.getCurrentTextColor());
        AppHost.type(main, R.id.edittext_comments, "Easy to find a bay");
        main.findViewById(R.id.feedback_submit_button).performClick();

        // The backend records the form fields. The rating is sent as the string "3", matching the
        // button chosen.
        Map<String, String> sent = host.firstFeedback();
        assertEquals("3", sent.get("rating"));
        assertEquals("Easy to find a bay", sent.get("feedback"));
        // The thanks toast follows the backend's reply, so the test polls for it.
        AppHost.waitUntil("the thanks show", () -> "Thank you for your feedback!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMoreServicesLinkOpensInItsOwnPage() {
        open(R.id.more_services);
        WebView page = main.findViewById(R.id.more_services_webview);
        // No user signed up in this test, so the userid parameter in the loaded URL is empty.
        assertEquals("https://www.parking-services.example/more-services?source=parkeasy-android&userid=",
                shadowOf(page).getLastLoadedUrl());

        Uri link = Uri.parse("https://www.parking-services.example/car-wash");
        // Returning true means the web view does not load the link itself. The app opens it in
        // CollaboratedMoreServiceActivity instead, which loads that same URL.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap(link)));
        CollaboratedMoreServiceActivity service = AppHost.next(main, CollaboratedMoreServiceActivity.class);
        assertEquals(link.toString(), shadowOf((WebView) service.findViewById(R.id.faq_webview)).getLastLoadedUrl());
        assertTrue(AppHost.visibleTexts(service).contains("More Services"));
    }

    @Test
    public void helpOpensTheFaqMailDialerAndTutorial() {
        open(R.id.need_help);

        main.findViewById(R.id.faq_textview).performClick();
        FaqActivity faq = AppHost.next(main, FaqActivity.class);
        assertEquals("https://www.carspot.example/faq", shadowOf((WebView) faq.findViewById(R.id.faq_webview)).getLastLoadedUrl());
        assertEquals(Uri.parse("mailto:feedback@support.example"), tapFor(main, R.id.feedback_email_textview, Intent.ACTION_SENDTO));
        assertEquals(Uri.parse("tel:+60123456789"), tapFor(main, R.id.call_us_button, Intent.ACTION_DIAL));

        main.findViewById(R.id.htw_textview).performClick();
        // The AppHost.pass call gives the tutorial time to appear before its text is read.
        AppHost.pass(200);
        assertTrue(AppHost.visibleTexts(main).contains(
                "ParkEasy Reserve allows you to reserve a parking bay in select locations before you arrive."));
        List<View> windows = AppHost.windows(main);
        ((ViewPager) windows.get(windows.size() - 1).findViewById(R.id.viewpager_landing_page_b2c_tutorial)).setCurrentItem(3);
        AppHost.pass(500);
        assertTrue(AppHost.visibleTexts(main).contains("End the session when you leave; it is paid from your credit."));
    }

    @Test
    public void aboutUsOpensTheTermsAndItsLinks() {
        open(R.id.about_us);
        // The about page shows the app's version string.
        assertTrue(AppHost.visibleTexts(main).contains("4.6.5"));

        main.findViewById(R.id.tnc_button).performClick();
        AppHost.next(main, TnC_Activity.class);
        assertEquals(Uri.parse("http://www.example-app.example"), tapFor(main, R.id.website_text, Intent.ACTION_VIEW));
        assertEquals(Uri.parse("https://www.facebook.com/ExampleAppPage"), tapFor(main, R.id.follow_fb_button, Intent.ACTION_VIEW));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.telvono.parkeasy_android"),
                tapFor(main, R.id.rate_playstore_button, Intent.ACTION_VIEW));
    }

    /** Starts the app and picks the drawer item. */
    private void open(int drawerItem) {
        main = AppHost.startApp();
        AppHost.openPage(main, drawerItem);
    }

    /** Taps the view and returns the data of the intent with the action it started. */
    private static Uri tapFor(MainActivity main, int viewId, String action) {
        main.findViewById(viewId).performClick();
        // Only intents carrying this action count, so clicking the view must start one with it.
        return AppHost.started(main, action).getData();
    }

    /** A link the user tapped on the page. */
    private static WebResourceRequest tap(Uri url) {
        // The request mimics a user's tap on a link: a GET in the main frame, with a gesture, not
        // a redirect, and with no headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return url;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
