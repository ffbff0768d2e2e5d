package com.telvono.parkeasy_android;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.helpers.zone_data.ZoneDataManager;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

/**
 * What the Bluetooth barrier tests share: the app started and a user signed up, and a reservation
 * at zone 16, whose lock (MAC C0:FF:EE:16:00:01) the backend replacement installs. One test a
 * class: the app's singletons keep the first start's screens.
 */
abstract class BluetoothBay {

    static final String LOCK_MAC = "C0:FF:EE:16:00:01";
    static final String LOCK_KEY = "A1B2C3D4E5F60718293A4B5C6D7E8F90";

    private BackendServer backend;
    MainActivity main;

    @Before
    public void startSignedUp() {
        backend = AppHost.start();
        main = AppHost.startApp();
        AppHost.signUp(main, "+60111600016", "Lee Bluetooth", "lee@mail.example");
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty(Url.BASE_URL_PROPERTY);
    }

    User user() {
        return UserManager.getInstance(main).getUser(AuthSessionImpl.getCurrentAuthSession(main));
    }

    /** Reserves the bay at zone 16 as the landing page's hold button does. */
    Reservation reserveAtZone16() {
        AtomicReference<Reservation> reserved = new AtomicReference<>();
        user().getB2cClientManager().makeReservation(ZoneDataManager.getCachedZoneData(main).getZone("16"), 2,
                result -> reserved.set(result.getResult().get(0)));
        AppHost.waitUntil("the bay is reserved", () -> reserved.get() != null);
        return reserved.get();
    }

    /** Opens the reservation's screen as the landing page and My Reservations do. */
    <T extends Activity> T open(Class<T> screen, Reservation reservation) {
        Intent intent = new Intent(main, screen).putExtra("Reservation", reservation);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppHost.pass(200);
        return activity;
    }

    /** Presses the activate button and lets go once the hold made a long click. */
    static void holdActivateButton(ActivateReservationActivity activity) {
        View button = activity.findViewById(R.id.long_click_relative_layout);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppHost.pass(1300);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Clicks the shown view with this text, on the screen or the newest popup over it that has it. */
    static void click(Activity activity, String text) {
        for (View root : AppHost.windows(activity)) {
            View view = find(root, text);
            if (view != null) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text + ": " + AppHost.visibleTexts(activity));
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
}
