/*
 * Feeds data messages to the app's FCM messaging service and checks the notifications, stored
 * state and screens that follow. deliver builds each message as a Bundle, hands it to a newly
 * created instance of the service found through the manifest, then lets 200 ms pass;
 * deliverCampaign fills in the campaign keys. Notifications are read from the shadow
 * NotificationManager, and tap turns one into the EntryActivity start its content intent holds.
 * Tests call cancelAll between deliveries so later checks see only new notifications.
 */
package com.telvono.parkeasy_android.fcm;

import static com.telvono.parkeasy_android.AppHost.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telvono.parkeasy_android.Announcement;
import com.telvono.parkeasy_android.AppHost;
import com.telvono.parkeasy_android.HourlyChargeFeedbackActivity;
import com.telvono.parkeasy_android.LoadingPage;
import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.entities.Reservation;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.helpers.notification.EntryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Push messages as FCM hands them to the app's messaging service: bay alerts, campaigns, ended
 * sessions and new tokens; the notifications they post and the screens a tap on one opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The app's own project id, used as the sender of every message the service acts on.
     */
    private static final String SENDER = ParkeasyFCM.ParkeasyFcmProjectId;
    /**
     * The text a bay alert for zone 22 posts; it also shows in the running app.
     */
    private static final String BAY_AVAILABLE = "Bay available for Petaling Jaya - Sunway Pyramid L1.";

    @Rule
    public final AppHost host = new AppHost();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void bayAlertsComeFromOurSenderOnlyUntilTheSubscriptionExpires() throws Exception {
        MainActivity main = AppHost.startApp();
        // as LandingB2CFragment records a subscription the backend accepted
        SharedPref.storeSubcriptionState(main, "22", true);

        // A sender other than SENDER is ignored, so nothing is posted.
        deliver("1234567890", "title", "m1", "location", "22");
        assertTrue(notifications().isEmpty());

        // The same message from SENDER posts one notification with the zone's text, which
        // MainActivity also shows.
        deliver(SENDER, "title", "m1", "location", "22");
        assertEquals(Collections.singletonList(BAY_AVAILABLE), notificationTexts());
        assertTrue(AppHost.visibleTexts(main).contains(BAY_AVAILABLE));

        // swiped away: the system sends its delete intent to NotificationDeleteReceiver, which
        // forgets the tag
        notifications().get(0).deleteIntent.send();
        // The 100 ms let the delete broadcast reach its receiver before the tag map is checked.
        AppHost.pass(100);
        assertFalse(com.telvono.parkeasy_android.helpers.notification.Notification.notifiedMessages.containsKey("FCMService"));
        // Clears the shadow's notification list so the final check starts from none.
        notificationManager().cancelAll();

        // Message m2 for zone 22 clears the stored subscription, so the m1 that follows posts
        // nothing.
        deliver(SENDER, "title", "m2", "location", "22");
        assertFalse(SharedPref.getSubscriptionState(main, "22"));
        deliver(SENDER, "title", "m1", "location", "22");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aCampaignNotificationOpensItsAnnouncementStartingTheAppOrOverIt() {
        // Signed out, the campaign is posted as a notification carrying its message text.
        deliverCampaign("New EV bays at KLCC", "https://news.parking.example/ev");
        assertEquals(Collections.singletonList("New EV bays at KLCC"), notificationTexts());

        // tapped while the app is closed: EntryActivity starts it, which opens the announcement
        AppHost.returningUser();
        // With appRunning false, EntryActivity goes through LoadingPage to MainActivity, which
        // then starts the Announcement with the campaign's Url.
        EntryActivity entry = tap(notifications().get(0), false);
        MainActivity main = AppHost.next(AppHost.next(entry, LoadingPage.class), MainActivity.class);
        assertEquals("https://news.parking.example/ev", started(main, Announcement.class).getStringExtra("Url"));

        // signed out, the running app takes no campaign itself: tapped, EntryActivity opens it
        notificationManager().cancelAll();
        deliverCampaign("Free parking this weekend", "https://news.parking.example/weekend");
        // With appRunning true, EntryActivity starts the Announcement itself.
        entry = tap(notifications().get(0), true);
        assertEquals("https://news.parking.example/weekend", started(entry, Announcement.class).getStringExtra("Url"));
    }

    @Test
    public void aCampaignOpensItsAnnouncementInTheRunningAppOfASignedInUser() {
        AppHost.signUp(app, "+60112223344", "Aina", "aina@example.com");
        MainActivity main = AppHost.startApp();

        deliverCampaign("New EV bays at KLCC", "https://news.parking.example/ev");

        // A signed-in user's running MainActivity starts the Announcement at once, and nothing is
        // posted.
        assertEquals("https://news.parking.example/ev", started(main, Announcement.class).getStringExtra("Url"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void anEndedSessionOpensItsFeedbackInMyReservationsOrFromItsNotification() {
        AppHost.signUp(app, "+60112223344", "Aina", "aina@example.com");
        // Two bookings in zone 21: one ends while the app is open, the other after it is left.
        String first = AppHost.reserve("21", 1).getBookingId();
        String second = AppHost.reserve("21", 1).getBookingId();
        MainActivity main = AppHost.startApp();
        AppHost.myReservations(main, "Petaling Jaya\n1 Utama EV Hub");

        // With My Reservations showing, EndSession opens feedback for the first booking directly
        // and posts nothing.
        deliver(SENDER, "title", "EndSession", "reservationId", first);
        assertEquals(first, feedbackOn(main));
        assertTrue(notifications().isEmpty());

        AppHost.leaveApp(main);
        // After leaveApp the same kind of message becomes a notification, and tapping it opens
        // feedback for the second booking.
        deliver(SENDER, "title", "EndSession", "reservationId", second);
        assertEquals(Collections.singletonList("Your parking session has been ended. Tap here for more detail."),
                notificationTexts());
        assertEquals(second, feedbackOn(tap(notifications().get(0), true)));
    }

    @Test
    public void aNewTokenReachesTheBackend() {
        AppHost.signUp(app, "+60112223344", "Aina", "aina@example.com");
        AppHost.startApp();

        messagingService().onNewToken("fcm-token-1");

        // The token reaches the backend asynchronously, so the backend's stored id is polled.
        AppHost.waitUntil("the backend has the token", () -> "fcm-token-1".equals(host.backend().fcmId("+60112223344")));
    }

    /** The service Android hands MESSAGING_EVENT to, as the manifest declares it. */
    private FirebaseMessagingService messagingService() {
        // The intent is limited to the app's package, and exactly one service must resolve it.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, services.size());
        try {
            Class<? extends Service> type = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
            // A new service is built and created on each call, so no instance state carries over
            // between deliveries.
            return (FirebaseMessagingService) Robolectric.buildService(type).create().get();
        } catch (ClassNotFoundException e) {
            // A declared name with no loadable class fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    /** A data message as FCM delivers it: "from" and the data keys in one Bundle. */
    private void deliver(String from, String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        // keysAndValues holds key, value pairs; an odd count makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        messagingService().onMessageReceived(new RemoteMessage(bundle));
        // The 200 ms let work that the service queued run before callers check.
        AppHost.pass(200);
    }

    /** A Mixpanel campaign with an action: its notification text and the page it opens. */
    private void deliverCampaign(String text, String url) {
        // Custom is a JSON object whose Url the announcement opens, and mp_message is the
        // notification text.
        deliver(SENDER, "Source", "MixPanel", "Custom", "{\"Alert\":true,\"Action\":true,\"Url\":\"" + url + "\"}",
                "mp_message", text, "mp_campaign_id", "4101", "mp_message_id", "88");
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        // Robolectric's shadow keeps each posted notification until it is cancelled.
        return shadowOf(notificationManager()).getAllNotifications();
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : notifications()) {
            // String.valueOf turns a missing text into "null", so a comparison fails instead of
            // throwing.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** Taps the notification: the system starts its content intent, EntryActivity. */
    private static EntryActivity tap(Notification notification, boolean appRunning) {
        // The content PendingIntent's saved intent is what the system would start on a tap.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EntryActivity.class.getName(), intent.getComponent().getClassName());
        // appRunning tells openEntry whether the app is open at the tap, which changes the path
        // EntryActivity takes.
        return AppHost.openEntry(intent, appRunning);
    }

    /** The reservation of the feedback screen the activity started. */
    private static String feedbackOn(Activity activity) {
        // The feedback screen's intent carries the Reservation as a Parcelable extra, and its
        // booking id shows which session ended.
        Reservation reservation = started(activity, HourlyChargeFeedbackActivity.class).getParcelableExtra("Reservation");
        return reservation.getBookingId();
    }
}
