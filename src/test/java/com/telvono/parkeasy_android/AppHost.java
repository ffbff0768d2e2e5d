package com.telvono.parkeasy_android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.utils.Param;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The host's part in the tests: the backend replacement the app talks to, the launcher start, time
 * passing for the main looper and the app's own threads, and the next screen a screen started.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Prepares the host and starts the backend replacement on a free loopback port, pointing the
     * app at it. Frames are drawn only as the clock moves: the splash's logo spins until the page
     * closes, and frames that moved the clock themselves would never let the looper go idle.
     */
    public static BackendServer start() {
        ShadowChoreographer.setPaused(true);
        BackendServer server = BackendServer.start();
        System.setProperty(Url.BASE_URL_PROPERTY, server.baseUrl());
        return server;
    }

    /** Lets the main looper and real time run for the given time. */
    public static void pass(long millis) {
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
    }

    /** Lets time run until the condition holds; fails after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting until " + what);
            }
            pass(20);
        }
    }

    /**
     * Starts the app as the launcher does for a returning user, who has turned the first-start
     * tutorial off, and returns MainActivity once LoadingPage hands over.
     */
    public static MainActivity startApp() {
        RuntimeEnvironment.getApplication().getSharedPreferences(LoadingPage.FirstTimePREF, Context.MODE_PRIVATE)
                .edit().putString("first_time", "not_first_time").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoadingPage loadingPage = Robolectric.buildActivity(LoadingPage.class, launcher).setup().get();
        return next(loadingPage, MainActivity.class);
    }

    /** Waits until the activity starts the given screen, then creates and shows that screen. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        AtomicReference<Intent> started = new AtomicReference<>();
        waitUntil(type.getSimpleName() + " is started", () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(type.getName())) {
                started.set(intent);
            }
            return started.get() != null;
        });
        T activity = Robolectric.buildActivity(type, started.get()).setup().get();
        pass(200);
        return activity;
    }

    /**
     * Signs up a new user through the app's own classes: Firebase phone sign-in with the SMS code,
     * then AuthManagerImpl.signUp as VerifyAccount calls it.
     */
    public static AuthSession signUp(Context context, String phoneNumber, String name, String email) {
        AtomicReference<String> verificationId = new AtomicReference<>();
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phoneNumber)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException exception) {
                        fail(exception.getMessage());
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId.set(id);
                    }
                })
                .build());
        waitUntil("the SMS code is sent", () -> verificationId.get() != null);
        String smsCode = phoneNumber.substring(phoneNumber.length() - 6);
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId.get(), smsCode));
        waitUntil("the phone number is signed in", () -> FirebaseAuth.getInstance().getCurrentUser() != null);

        AtomicReference<Object> outcome = new AtomicReference<>();
        AuthManagerImpl.getInstance(context).signUp("FIREBASE", new AuthManagerImpl.SessionCallback() {
                    @Override
                    public void successSignIn(AuthSession authSession) {
                        outcome.set(authSession);
                    }

                    @Override
                    public void newUser(String loginMethod, Param... params) {
                        outcome.set("new user");
                    }

                    @Override
                    public void fail(Result.Error error) {
                        outcome.set(error.getErrorMessage());
                    }
                },
                new Param("name", name), new Param("email", email), new Param("phone_number", phoneNumber));
        waitUntil("the sign-up is answered", () -> outcome.get() != null);
        if (!(outcome.get() instanceof AuthSession)) {
            fail("sign-up failed: " + outcome.get());
        }
        AuthSession session = (AuthSession) outcome.get();
        assertNotNull(session.getUuid());
        return session;
    }

    /** The texts a user sees in the view tree, in order: shown text views that hold text. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The texts a user sees on the screen, popups laid over it included. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View root : windows(activity)) {
            texts.addAll(visibleTexts(root));
        }
        return texts;
    }

    /** The root views of the screen's windows: the activity's own, then its popups, oldest first. */
    public static List<View> windows(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        WindowManagerGlobal windowManager = WindowManagerGlobal.getInstance();
        for (String name : windowManager.getViewRootNames()) {
            View root = windowManager.getRootView(name);
            Context context = root.getContext();
            while (context instanceof ContextWrapper && context != activity) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == activity) {
                roots.add(root);
            }
        }
        return roots;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
