package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.telvono.parkeasy_android.enums.Url;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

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
    public void aFirstStartGoesThroughTheTutorialUntilItIsTurnedOff() {
        HTW_Activity tutorial = AppHost.next(launch(), HTW_Activity.class);
        assertTrue(AppHost.visibleTexts(tutorial).contains("Find a parking zone in a mall or car park near you."));
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.start_button).getVisibility());

        ((CheckBox) tutorial.findViewById(R.id.tutorial_checkbox)).setChecked(true);
        tutorial.findViewById(R.id.start_button).performClick();
        MainActivity main = AppHost.next(tutorial, MainActivity.class);
        assertTrue(tutorial.isFinishing());
        assertEquals("ParkEasy", main.getToolbar().getTitle().toString());

        assertEquals(MainActivity.class.getName(), screenStartedBy(launch()));
    }

    @Test
    public void withoutTheBoxTheTutorialShowsAgain() {
        HTW_Activity tutorial = AppHost.next(launch(), HTW_Activity.class);
        tutorial.findViewById(R.id.start_button).performClick();

        assertEquals(MainActivity.class.getName(), screenStartedBy(tutorial));
        assertNull(tutorial.getSharedPreferences(LoadingPage.FirstTimePREF, Context.MODE_PRIVATE).getString("first_time", null));
        assertEquals(HTW_Activity.class.getName(), screenStartedBy(launch()));
    }

    /** The screen the activity starts, left unbuilt: the process holds one MainActivity at a time. */
    private static String screenStartedBy(Activity from) {
        AtomicReference<Intent> started = new AtomicReference<>();
        AppHost.waitUntil("a screen is started", () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                started.set(intent);
            }
            return started.get() != null;
        });
        return started.get().getComponent().getClassName();
    }

    private static LoadingPage launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(LoadingPage.class, launcher).setup().get();
    }
}
