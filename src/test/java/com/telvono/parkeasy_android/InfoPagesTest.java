package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.telvono.parkeasy_android.enums.Url;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** The drawer's information pages open to signed-out users: more services, help and about us. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    private BackendServer backend;
    private MainActivity main;

    @Before
    public void startBackend() {
        backend = AppHost.start();
    }

    @After
    public void stopBackend() {
        // Closing the screen empties the app's page cache, which outlives a test otherwise.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        backend.stop();
        System.clearProperty(Url.BASE_URL_PROPERTY);
    }

    @Test
    public void aMoreServicesLinkOpensInItsOwnPage() {
        open(R.id.more_services);
        WebView page = main.findViewById(R.id.more_services_webview);
        assertEquals("https://www.parking-services.example/more-services?source=parkeasy-android&userid=",
                shadowOf(page).getLastLoadedUrl());

        Uri link = Uri.parse("https://www.parking-services.example/car-wash");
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
        main.getNavigationView().getMenu().performIdentifierAction(drawerItem, 0);
        AppHost.pass(200);
    }

    /** Taps the view and returns the data of the intent it started, which must have the action. */
    private static Uri tapFor(MainActivity main, int viewId, String action) {
        main.findViewById(viewId).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(action, started.getAction());
        return started.getData();
    }

    /** A link the user tapped on the page. */
    private static WebResourceRequest tap(Uri url) {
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
