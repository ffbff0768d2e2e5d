/*
 * Checks the app's launch sequence under Robolectric: the splash handing over to the signed-out
 * landing page, a backend minimum version that blocks the app, and the tutorial shown on each
 * start until its checkbox is ticked. Each test launches through AppHost and follows started
 * screens with next or started.
 */
package com.telvono.parkeasy_android;

import static com.telvono.parkeasy_android.AppHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the splash, its version check, the first start's tutorial, the landing page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void theSplashHandsOverToTheLandingPageSignedOut() {
        MainActivity main = AppHost.startApp();

        assertEquals("ParkEasy", main.getToolbar().getTitle().toString());
        // Signed out, the sign-in strip is visible and the drawer menu has 11 items.
        assertEquals(View.VISIBLE, main.findViewById(R.id.credit_bar_sign_in_layout).getVisibility());
        assertEquals(11, main.getNavigationView().getMenu().size());
        AppHost.waitUntil("the zone areas are listed", () -> visibleTexts(main).contains("Kuala Lumpur"));
    }

    @Test
    public void aMinimumVersionAboveThisBuildBlocksTheApp() {
        // The backend reports versions above this build.
        host.backend().setAppVersions(180, 180);
        LoadingPage loadingPage = AppHost.launch();

        AppHost.waitUntil("the update popup shows", () -> visibleTexts(loadingPage).contains("Update Required"));
        // Six seconds on, the splash has still started no screen and keeps the update popup
        // showing.
        AppHost.pass(6000);
        assertNull(shadowOf(loadingPage).getNextStartedActivity());
        assertTrue(visibleTexts(loadingPage).contains("Update Required"));
    }

    @Test
    public void aFirstStartShowsTheTutorialUntilItsBoxIsTicked() {
        HTW_Activity tutorial = AppHost.next(AppHost.launch(), HTW_Activity.class);
        assertTrue(visibleTexts(tutorial).contains("Find a parking zone in a mall or car park near you."));
        tutorial.findViewById(R.id.start_button).performClick();
        AppHost.started(tutorial, MainActivity.class);

        // Without the box ticked the tutorial shows again on the next launch; ticked, the
        // following launch goes straight to MainActivity.
        tutorial = AppHost.next(AppHost.launch(), HTW_Activity.class);
        ((CheckBox) tutorial.findViewById(R.id.tutorial_checkbox)).setChecked(true);
        tutorial.findViewById(R.id.start_button).performClick();
        MainActivity main = AppHost.next(tutorial, MainActivity.class);
        assertTrue(tutorial.isFinishing());
        assertEquals("ParkEasy", main.getToolbar().getTitle().toString());

        AppHost.started(AppHost.launch(), MainActivity.class);
    }
}
