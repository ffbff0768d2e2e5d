package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telvono.parkeasy_android.enums.Url;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendServer backend;

    @Before
    public void startBackend() {
        backend = AppHost.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty(Url.BASE_URL_PROPERTY);
    }

    @Test
    public void theSplashHandsOverToTheLandingPageSignedOut() {
        MainActivity main = AppHost.startApp();

        assertEquals("ParkEasy", main.getToolbar().getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.credit_bar_sign_in_layout).getVisibility());
        assertEquals(11, main.getNavigationView().getMenu().size());
        AppHost.waitUntil("the zone areas are listed",
                () -> AppHost.visibleTexts(main).contains("Kuala Lumpur"));
    }

    @Test
    public void aMinimumVersionAboveThisBuildBlocksTheApp() {
        backend.setAppVersions(180, 180);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoadingPage loadingPage = Robolectric.buildActivity(LoadingPage.class, launcher).setup().get();

        AppHost.waitUntil("the update popup shows",
                () -> AppHost.visibleTexts(loadingPage).contains("Update Required"));
        AppHost.pass(6000);
        assertNull(shadowOf(loadingPage).getNextStartedActivity());
        assertTrue(AppHost.visibleTexts(loadingPage).contains("Update Required"));
    }
}
