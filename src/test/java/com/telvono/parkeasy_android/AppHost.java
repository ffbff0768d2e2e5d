package com.telvono.parkeasy_android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.stripe.android.Confirmations;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.database.helper.ForegroundDatabase;
import com.telvono.parkeasy_android.helpers.notification.EntryActivity;
import com.telvono.parkeasy_android.helpers.zone_data.ZoneDataManager;
import com.telvono.parkeasy_android.managers.TicketApi;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.utils.Param;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import backend.BackendServer;
import backend.Bills;

/**
 * The host's part in the tests, held by each test class as its rule ({@code @Rule public final
 * AppHost host = new AppHost();}): before each test the backend replacement starts on a free
 * loopback port with the app pointed at it; after it the app's process ends (see endProcess).
 * Its steps: the launcher start, the screen a screen started, time passing for the main looper and
 * the app's own threads, what the user sees and taps, and the reservation steps that several
 * screens' tests start from.
 */
public final class AppHost extends ExternalResource {

    /** The screens the test created, oldest first; they end with the process. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private BackendServer backend;

    public BackendServer backend() {
        return backend;
    }

    /** The first feedback the backend received, once it has. */
    public Map<String, String> firstFeedback() {
        waitUntil("the feedback arrives", () -> !backend.feedback().isEmpty());
        return backend.feedback().get(0);
    }

    /**
     * Frames are drawn only as the clock moves: the splash's logo spins until the page closes, and
     * frames that moved the clock themselves would never let the looper go idle.
     */
    @Override
    protected void before() {
        ShadowChoreographer.setPaused(true);
        backend = BackendServer.start();
        System.setProperty(Url.BASE_URL_PROPERTY, backend.baseUrl());
    }

    @Override
    protected void after() {
        endProcess();
        backend.stop();
        System.clearProperty(Url.BASE_URL_PROPERTY);
    }

    /**
     * The app's process ends with the test, as far as the next test's app would meet it: the
     * screens the test created are destroyed (MainActivity's onDestroy empties the page cache
     * and unregisters its receivers), and the singletons a new process starts without are dropped:
     * the session manager with the application's sign-in listener, the users, the
     * zone data, the event reporter (its queue lies in the app's files), the payment method
     * chosen; the Stripe stand-in answers unpaid again, and the Firebase sign-in, which a device
     * keeps in the app's files, goes as the next test starts with empty files.
     */
    private static void endProcess() {
        closeScreens();
        ReflectionHelpers.setStaticField(AuthManagerImpl.class, "singleton", null);
        ReflectionHelpers.setStaticField(UserManager.class, "singleton", null);
        ReflectionHelpers.setStaticField(ZoneDataManager.class, "singleton", null);
        ReflectionHelpers.setStaticField(MixPanel.class, "singleton", null);
        ReflectionHelpers.setStaticField(PaymentMethodInterfaceImpl.class, "INSTANCE", null);
        Confirmations.answerPaid(false);
        Bills.answerPaid(false);
        FirebaseAuth.getInstance().signOut();
    }

    /** The screens the test created are destroyed, newest first, as when the app's task ends. */
    public static void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) {
                screens.get(i).destroy();
            }
        }
        screens.clear();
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

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts LoadingPage as the launcher does; on a first start it opens the tutorial. */
    public static LoadingPage launch() {
        return open(LoadingPage.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The user has started the app before and turned the first start's tutorial off. */
    public static void returningUser() {
        RuntimeEnvironment.getApplication().getSharedPreferences(LoadingPage.FirstTimePREF, Context.MODE_PRIVATE)
                .edit().putString("first_time", "not_first_time").commit();
    }

    /** Starts the app from the launcher for a returning user; returns MainActivity once LoadingPage hands over. */
    public static MainActivity startApp() {
        returningUser();
        return next(launch(), MainActivity.class);
    }

    /** Starts the app for a returning user and signs a new user up in it. */
    public static MainActivity startSignedUp(String phoneNumber) {
        MainActivity main = startApp();
        signUp(main, phoneNumber, "Aisyah", "aisyah@example.com");
        return main;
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

    /** Waits until the activity starts the given screen, then creates and shows that screen. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(type, started(from, type));
    }

    /** Creates and shows the screen as the system does for the intent. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return open(Robolectric.buildActivity(type, intent));
    }

    /**
     * Opens EntryActivity as a tapped notification does; it is its task's root when the app
     * wasn't running.
     */
    public static EntryActivity openEntry(Intent intent, boolean appRunning) {
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class, intent);
        shadowOf(entry.get()).setIsTaskRoot(!appRunning);
        return open(entry);
    }

    private static <T extends Activity> T open(ActivityController<T> screen) {
        screens.add(screen);
        screen.setup();
        pass(200);
        return screen.get();
    }

    /** The screen shows again once the screen it started has closed. */
    public static void showAgain(Activity activity) {
        controller(activity).pause().stop().restart().start().resume();
        pass(200);
    }

    /** The user presses Home on the screen; the system then ranks the app's process as background. */
    public static void leaveApp(Activity activity) {
        controller(activity).userLeaving().pause().stop();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
    }

    private static ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                return screen;
            }
        }
        throw new AssertionError(activity + " was not opened by the host");
    }

    /** The intent with which the activity started the given screen, which is left uncreated; waits for it. */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        return started(from, type.getSimpleName(), intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(type.getName()));
    }

    /** The intent with this action (another app's screen) the activity started; waits for it. */
    public static Intent started(Activity from, String action) {
        return started(from, action, intent -> action.equals(intent.getAction()));
    }

    /** Started intents are the process's, not one activity's: those that don't match are passed over. */
    private static Intent started(Activity from, String what, Predicate<Intent> wanted) {
        AtomicReference<Intent> started = new AtomicReference<>();
        waitUntil(what + " is started", () -> {
            Intent intent;
            while (started.get() == null && (intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (wanted.test(intent)) {
                    started.set(intent);
                }
            }
            return started.get() != null;
        });
        return started.get();
    }

    /** The links the activity opened in other apps, in the order it opened them. */
    public static List<String> viewedUris(Activity activity) {
        List<String> uris = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                uris.add(0, intent.getDataString());
            }
        }
        return uris;
    }

    /** Picks the drawer item, as the user does with the drawer open. */
    public static void openPage(MainActivity main, int drawerItem) {
        main.getNavigationView().getMenu().performIdentifierAction(drawerItem, 0);
        pass(500);
    }

    /** The credit balance the user sees: in the toolbar, then in the drawer's header. */
    public static List<String> balances(MainActivity main) {
        return List.of(text(main, R.id.credit_bar_credits),
                ((TextView) main.getDrawerHeaderView().findViewById(R.id.nav_drawer_credit_balance)).getText().toString());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Taps the shown view with this text (or the clickable view holding it), in the newest of the
     * screen's windows that shows it: its popups, then the screen itself.
     */
    public static void tap(Activity activity, String text) {
        List<View> windows = windows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = withText(windows.get(i), text);
            if (view != null) {
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                pass(300);
                return;
            }
        }
        fail("nothing shows \"" + text + "\" on " + activity.getClass().getSimpleName() + ": " + visibleTexts(activity));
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

    /** Presses the screen's LongClickButton, keeps the finger down while time passes, then lifts it. */
    public static void holdLongClickButton(Activity activity, long millis) {
        View button = activity.findViewById(R.id.long_click_relative_layout);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pass(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        pass(300);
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

    /** The signed-in user, as the screens reach it. */
    private static User user() {
        Context app = RuntimeEnvironment.getApplication();
        return UserManager.getInstance(app).getUser(AuthSessionImpl.getCurrentAuthSession(app));
    }

    public static TicketApi.TicketManager tickets() {
        return user().getTicketManager();
    }

    /** Reserves a bay at the zone for the price as the landing page's hold button does; returns the ticket. */
    public static Reservation reserve(String zoneId, int price) {
        Context app = RuntimeEnvironment.getApplication();
        return AppHost.<ForegroundDatabase<Reservation>>answer("the reservation at zone " + zoneId,
                made -> user().getB2cClientManager().makeReservation(
                        ZoneDataManager.getCachedZoneData(app).getZone(zoneId), price, made)).get(0);
    }

    /** Reserves a bay, activates the ticket and claims the bay: the car is parked and the session open. */
    public static Reservation park(String zoneId, int price) {
        Reservation reservation = reserve(zoneId, price);
        Reservation activated = answer("the activation",
                result -> tickets().activate(RuntimeEnvironment.getApplication(), reservation, result));
        return answer("the claim", result -> tickets().reportSuccessClaim(activated, result));
    }

    /** Waits for the answer of an app call and returns its result; fails on a failed answer. */
    public static <T> T answer(String what, Consumer<AsyncResult<Result<T>>> call) {
        AtomicReference<Result<T>> answer = new AtomicReference<>();
        call.accept(answer::set);
        waitUntil(what + " is answered", () -> answer.get() != null);
        if (!answer.get().isSuccess()) {
            fail(what + " failed: " + answer.get().getError());
        }
        return answer.get().getResult();
    }

    /** Opens My Reservations from the drawer and waits until the row with this text is listed. */
    public static ListView myReservations(MainActivity main, String row) {
        main.getNavigationView().getMenu().performIdentifierAction(R.id.b2c_ticket, 0);
        waitUntil(row + " is listed", () -> visibleTexts(main).contains(row));
        return main.findViewById(R.id.rsvp_list);
    }

    /** Taps the row of My Reservations with this text and returns the screen it opens. */
    public static <T extends Activity> T openTicket(MainActivity main, String row, Class<T> screen) {
        ListView list = myReservations(main, row);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (visibleTexts(child).contains(row)) {
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return next(main, screen);
            }
        }
        throw new AssertionError(row + " is not a row");
    }

    /** A maps app on the device that opens geo: and web map links. */
    public static void installMapsApp() {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        filter.addDataScheme("http");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(maps);
        shadowOf(packageManager).addIntentFilterForActivity(maps, filter);
    }
}
