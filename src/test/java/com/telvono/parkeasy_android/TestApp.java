package com.telvono.parkeasy_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvono.parkeasy_android.authentication.AuthManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app as the credit and payment tests drive it: started from the launcher with a user signed
 * up, MainActivity's lifecycle as other screens cover and uncover it, and the user's taps.
 */
final class TestApp {

    final ActivityController<MainActivity> controller;
    final MainActivity main;

    private TestApp(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.main = controller.get();
    }

    /** Signs a new user up, then starts the app from the launcher as LoadingPage hands over. */
    static TestApp signedIn(String phoneNumber, String name) {
        AppHost.signUp(RuntimeEnvironment.getApplication(), phoneNumber, name, "user@example.com");
        return start();
    }

    static TestApp start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return new TestApp(next(Robolectric.buildActivity(LoadingPage.class, launcher).setup().get(), MainActivity.class));
    }

    /**
     * As AppHost.next, keeping the screen's controller, so the screen can be shown again once the
     * screen it started has closed.
     */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        AtomicReference<Intent> started = new AtomicReference<>();
        AppHost.waitUntil(type.getSimpleName() + " is started", () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && type.getName().equals(intent.getComponent().getClassName())) {
                started.set(intent);
            }
            return started.get() != null;
        });
        ActivityController<T> controller = Robolectric.buildActivity(type, started.get()).setup();
        AppHost.pass(200);
        return controller;
    }

    /** A screen shows again once the screen it started has closed. */
    static void showAgain(ActivityController<?> screen) {
        screen.pause().stop().restart().start().resume();
        AppHost.pass(200);
    }

    /** Taps a drawer item, as the user does with the drawer open. */
    void openFromDrawer(int itemId) {
        main.getNavigationView().getMenu().performIdentifierAction(itemId, 0);
        AppHost.pass(500);
    }

    /** MainActivity shows again once the screen it started has closed. */
    void backToMain() {
        showAgain(controller);
    }

    /** The balance in the toolbar, then in the drawer header. */
    List<String> balances() {
        return List.of(text(main, R.id.credit_bar_credits),
                ((TextView) main.getDrawerHeaderView().findViewById(R.id.nav_drawer_credit_balance)).getText().toString());
    }

    /**
     * The app's process ends with the test: MainActivity is destroyed, and the payment method
     * chosen and the session manager, which holds the listeners of every screen it served, go
     * with the process.
     */
    void end() {
        controller.pause().stop().destroy();
        PaymentMethodInterfaceImpl.getInstance().setPaymentMethodInfo(null, null, null);
        try {
            Field singleton = AuthManagerImpl.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the shown view with this text, on the screen or in a popup over it. */
    static void tap(Activity activity, String text) {
        for (View root : AppHost.windows(activity)) {
            View view = withText(root, text);
            if (view != null) {
                view.performClick();
                AppHost.pass(200);
                return;
            }
        }
        throw new AssertionError("nothing shows " + text + " in " + AppHost.visibleTexts(activity));
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
