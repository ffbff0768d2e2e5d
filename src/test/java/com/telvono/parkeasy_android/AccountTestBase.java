package com.telvono.parkeasy_android;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.managers.UserManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import backend.BackendServer;

/**
 * The account tests' host: each test starts the backend replacement and the app as a new process
 * would, and ends the app's main screen as the system does.
 */
abstract class AccountTestBase {

    BackendServer backend;
    Application app;
    MainActivity main;

    /**
     * The app's singletons of an earlier test (their listeners and contexts belong to its screens)
     * are dropped, as a new process starts without them.
     */
    @Before
    public void startAppProcess() throws ReflectiveOperationException {
        backend = AppHost.start();
        app = RuntimeEnvironment.getApplication();
        for (Class<?> type : new Class<?>[]{AuthManagerImpl.class, UserManager.class}) {
            Field singleton = type.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
    }

    /** Destroying the main screen resets the drawer pages it keeps for the process. */
    @After
    public void endAppProcess() {
        if (main != null) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        }
        backend.stop();
        System.clearProperty(Url.BASE_URL_PROPERTY);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the shown view with this text, on the screen or the newest popup over it that has one. */
    static void click(Activity activity, String text) {
        java.util.List<View> windows = AppHost.windows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            if (view != null) {
                view.performClick();
                AppHost.pass(200);
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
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
