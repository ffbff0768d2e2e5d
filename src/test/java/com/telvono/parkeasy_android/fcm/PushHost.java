package com.telvono.parkeasy_android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telvono.parkeasy_android.AppHost;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.database.helper.ForegroundDatabase;
import com.telvono.parkeasy_android.helpers.notification.EntryActivity;
import com.telvono.parkeasy_android.helpers.zone_data.ZoneDataManager;
import com.telvono.parkeasy_android.managers.UserManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The host's part in the push tests: FCM handing a message or a token to the app's messaging
 * service, the notification shade, a tap on a notification, and the process leaving the
 * foreground.
 */
public final class PushHost {

    static final String SENDER = ParkeasyFCM.ParkeasyFcmProjectId;

    private PushHost() {
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The service Android hands MESSAGING_EVENT to, as the manifest declares it. */
    static FirebaseMessagingService messagingService() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        List<ResolveInfo> services = app().getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, services.size());
        try {
            Class<? extends Service> type = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
            return (FirebaseMessagingService) Robolectric.buildService(type).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A data message as FCM delivers it: "from" and the data keys in one Bundle. */
    static void deliver(String from, String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        messagingService().onMessageReceived(new RemoteMessage(bundle));
        AppHost.pass(200);
    }

    /** A Mixpanel campaign with an action: its notification text and the page it opens. */
    static void deliverCampaign(String text, String url) {
        deliver(SENDER, "Source", "MixPanel", "Custom", "{\"Alert\":true,\"Action\":true,\"Url\":\"" + url + "\"}",
                "mp_message", text, "mp_campaign_id", "4101", "mp_message_id", "88");
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    static List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : notifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /**
     * Taps the notification: the system starts its content intent, a new EntryActivity, which is
     * the task's root when the app wasn't running.
     */
    static EntryActivity tap(Notification notification, boolean appRunning) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EntryActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<EntryActivity> controller = Robolectric.buildActivity(EntryActivity.class, intent);
        shadowOf(controller.get()).setIsTaskRoot(!appRunning);
        return controller.setup().get();
    }

    /** The intent the activity started for the given screen; fails after ten seconds. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        AtomicReference<Intent> intent = new AtomicReference<>();
        AppHost.waitUntil(type.getSimpleName() + " is started", () -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                intent.set(next);
            }
            return intent.get() != null;
        });
        return intent.get();
    }

    /** The system ranks the app's process as no longer in the foreground. */
    public static void runInBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Reserves a bay of an hourly zone through the user's own B2C client; returns its id. */
    static String reserveABay(AuthSession session) {
        AtomicReference<Result<ForegroundDatabase<Reservation>>> result = new AtomicReference<>();
        UserManager.getInstance(app()).getUser(session).getB2cClientManager()
                .makeReservation(ZoneDataManager.getCachedZoneData(app()).getZone("21"), 1, result::set);
        AppHost.waitUntil("the bay is reserved", () -> result.get() != null);
        assertTrue(result.get().isSuccess());
        return ((Reservation) result.get().getResult().get(0)).getBookingId();
    }
}
