package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.helpers.database.helper.ForegroundDatabase;
import com.telvono.parkeasy_android.managers.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UnitTestActivityTest {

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
    public void itAsksForASignInThenReservesZone15AsTheSignedInUser() {
        MainActivity main = AppHost.startApp();
        ActivityController<UnitTestActivity> controller = Robolectric.buildActivity(UnitTestActivity.class).setup();
        UnitTestActivity screen = controller.get();
        assertTrue(screensStarted(screen).contains(SignIn.class.getName()));

        AuthSession session = AppHost.signUp(main, "+60111222555", "Tester", "tester@example.com");
        controller.pause().resume();
        assertFalse(screensStarted(screen).contains(SignIn.class.getName()));
        screen.findViewById(R.id.button).performClick();

        AppHost.waitUntil("the reservation is stored", () -> reservations(screen, session).size() == 1);
        Reservation reservation = reservations(screen, session).get(0);
        assertEquals("15", reservation.getZoneId());
    }

    /** The screens started since the last look (started intents are the process's, not one activity's). */
    private static List<String> screensStarted(Activity from) {
        List<String> screens = new ArrayList<>();
        for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null; intent = shadowOf(from).getNextStartedActivity()) {
            if (intent.getComponent() != null) {
                screens.add(intent.getComponent().getClassName());
            }
        }
        return screens;
    }

    private static ForegroundDatabase<Reservation> reservations(UnitTestActivity screen, AuthSession session) {
        return UserManager.getInstance(screen).getUser(session).getTicketManager().getReservationDatabase(screen);
    }
}
