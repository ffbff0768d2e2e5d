package com.telvono.parkeasy_android.fragments;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.telvono.parkeasy_android.AppHost;
import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.enums.Url;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * What a user does on the landing page: pick an area and zone, hold the reserve button, tap a
 * popup; and the rule that gives each test the backend replacement and closes its app after it.
 */
final class LandingPage {

    private static MainActivity opened;
    private static int listenersBefore;

    private LandingPage() {
    }

    /** Starts the backend replacement before each test; closes the app and stops it after. */
    static ExternalResource host() {
        return new ExternalResource() {
            private BackendServer backend;

            @Override
            protected void before() {
                backend = AppHost.start();
            }

            @Override
            protected void after() {
                close();
                backend.stop();
                System.clearProperty(Url.BASE_URL_PROPERTY);
            }
        };
    }

    /** Starts the app and waits until the landing page lists the areas. */
    static MainActivity open() {
        listenersBefore = authListeners().size();
        MainActivity main = AppHost.startApp();
        opened = main;
        AppHost.waitUntil("the areas are listed", () -> AppHost.visibleTexts(main).contains("Kuala Lumpur"));
        return main;
    }

    /**
     * Closes the app the test opened, as far as the next test's app would otherwise meet it in
     * the static state a new process starts without: MainActivity's onDestroy resets the page
     * cache, and the sign-in listeners its screens added (none is ever removed) are dropped.
     */
    private static void close() {
        if (opened != null) {
            ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(opened), "controller");
            controller.pause().stop().destroy();
            List<?> listeners = authListeners();
            listeners.subList(listenersBefore, listeners.size()).clear();
            opened = null;
        }
    }

    private static List<?> authListeners() {
        return ReflectionHelpers.getField(AuthManagerImpl.getInstance(RuntimeEnvironment.getApplication()), "_authenticationListener");
    }

    /** Taps the area, then its zone, and lets the zone's live data arrive. */
    static void pick(MainActivity main, String area, String zone) {
        tapRow(main, area);
        tapRow(main, zone);
        AppHost.pass(1000);
    }

    /** Taps the row of the area or zone list that shows the text. */
    static void tapRow(MainActivity main, String text) {
        ListView list = main.findViewById(R.id.b2c_selecting_zone_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppHost.visibleTexts(row).contains(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        fail("no row shows " + text);
    }

    /** Presses the reserve button, holds it for the given time, then lifts the finger. */
    static void holdReserveButton(MainActivity main, long millis) {
        View button = main.findViewById(R.id.long_click_relative_layout);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppHost.pass(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Taps the newest view showing the text, in the screen or the popups over it. */
    static void tap(Activity activity, String text) {
        View tapped = null;
        for (View root : AppHost.windows(activity)) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                tapped = found.get(found.size() - 1);
            }
        }
        if (tapped == null) {
            fail("nothing shows " + text);
        }
        tapped.performClick();
    }
}
