package com.telvono.parkeasy_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.entities.Zone;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.database.helper.ForegroundDatabase;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;

import org.junit.rules.ExternalResource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import backend.BackendServer;

/** What the reservation tests share: the app signed up, reserving, opening a ticket, tapping, holding. */
final class ReservationSteps {

    private ReservationSteps() {
    }

    /** For one test: the backend replacement, the app started and pointed at it, a new user signed up. */
    static final class SignedUpApp extends ExternalResource {
        BackendServer server;
        MainActivity main;
        AuthSession session;

        @Override
        protected void before() {
            server = AppHost.start();
            main = AppHost.startApp();
            session = AppHost.signUp(main, "+60123000111", "Aisyah", "aisyah@example.com");
        }

        @Override
        protected void after() {
            server.stop();
            System.clearProperty(Url.BASE_URL_PROPERTY);
        }

        /** The first feedback that arrived, once it has. */
        Map<String, String> firstFeedback() {
            AppHost.waitUntil("the feedback arrives", () -> !server.feedback().isEmpty());
            return server.feedback().get(0);
        }
    }

    static User user(Context context, AuthSession session) {
        return UserManager.getInstance(context).getUser(session);
    }

    /** Reserves a bay at the zone through B2cApi, as the landing page's hold button does; returns the new ticket. */
    static Reservation reserve(Context context, AuthSession session, String zoneId, int price) {
        Zone zone = new Zone(zoneId, "", new String[0], new String[0], "0", "0", "zone.png", "Reserve",
                "Normal", "entrance.png", "", "");
        return ReservationSteps.<ForegroundDatabase<Reservation>>answer("the reservation at zone " + zoneId,
                made -> user(context, session).getB2cClientManager().makeReservation(zone, price, made)).get(0);
    }

    /** Waits for the answer of an app call and returns its result; fails on a failed answer. */
    static <T> T answer(String what, Consumer<AsyncResult<Result<T>>> call) {
        AtomicReference<Result<T>> answer = new AtomicReference<>();
        call.accept(answer::set);
        AppHost.waitUntil(what + " is answered", () -> answer.get() != null);
        if (!answer.get().isSuccess()) {
            throw new AssertionError(what + " failed: " + answer.get().getError());
        }
        return answer.get().getResult();
    }

    /** Opens My Reservations from the drawer and waits until the row with this text is listed. */
    static ListView myReservations(MainActivity main, String row) {
        main.getNavigationView().getMenu().performIdentifierAction(R.id.b2c_ticket, 0);
        AppHost.waitUntil(row + " is listed", () -> AppHost.visibleTexts(main).contains(row));
        return main.findViewById(R.id.rsvp_list);
    }

    /** Taps the listed row with this text and returns the screen it opens. */
    static <T extends Activity> T openTicket(MainActivity main, String row, Class<T> screen) {
        ListView list = myReservations(main, row);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (AppHost.visibleTexts(child).contains(row)) {
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return AppHost.next(main, screen);
            }
        }
        throw new AssertionError(row + " is not a row");
    }

    /** Clicks the shown view with this text (or its clickable parent), in the topmost window that has one. */
    static void tap(Activity activity, String text) {
        List<View> roots = AppHost.windows(activity);
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), text);
            if (view != null) {
                while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                AppHost.pass(300);
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" on screen: " + AppHost.visibleTexts(activity));
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the view, keeps the finger down while time passes, then lifts it. */
    static void hold(View view, long millis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppHost.pass(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        AppHost.pass(300);
    }

    /** The next screen or app the activity started with this intent action, or null. */
    static Intent started(Activity activity, String action) {
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
             intent = shadowOf(activity).getNextStartedActivity()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
