package com.telvono.parkeasy_android.fcm;

import static com.telvono.parkeasy_android.fcm.PushHost.SENDER;
import static com.telvono.parkeasy_android.fcm.PushHost.deliver;
import static com.telvono.parkeasy_android.fcm.PushHost.deliverCampaign;
import static com.telvono.parkeasy_android.fcm.PushHost.notificationManager;
import static com.telvono.parkeasy_android.fcm.PushHost.notificationTexts;
import static com.telvono.parkeasy_android.fcm.PushHost.notifications;
import static com.telvono.parkeasy_android.fcm.PushHost.started;
import static com.telvono.parkeasy_android.fcm.PushHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvono.parkeasy_android.Announcement;
import com.telvono.parkeasy_android.AppHost;
import com.telvono.parkeasy_android.AppRule;
import com.telvono.parkeasy_android.LoadingPage;
import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.helpers.notification.EntryActivity;
import com.telvono.parkeasy_android.helpers.notification.Notification;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Pushes to a signed-out app: bay alerts and campaign notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String BAY_AVAILABLE = "Bay available for Petaling Jaya - Sunway Pyramid L1.";

    @Rule
    public final AppRule host = new AppRule();

    @Test
    public void bayAlertsComeFromOurSenderOnlyUntilTheSubscriptionExpires() throws Exception {
        MainActivity main = host.startApp();
        // as LandingB2CFragment records a subscription the backend accepted
        SharedPref.storeSubcriptionState(main, "22", true);

        deliver("1234567890", "title", "m1", "location", "22");
        assertTrue(notifications().isEmpty());

        deliver(SENDER, "title", "m1", "location", "22");
        assertEquals(Collections.singletonList(BAY_AVAILABLE), notificationTexts());
        assertTrue(AppHost.visibleTexts(main).contains(BAY_AVAILABLE));

        // swiped away: the system sends its delete intent to NotificationDeleteReceiver, which
        // forgets the tag
        notifications().get(0).deleteIntent.send();
        AppHost.pass(100);
        assertFalse(Notification.notifiedMessages.containsKey("FCMService"));
        notificationManager().cancelAll();

        deliver(SENDER, "title", "m2", "location", "22");
        assertFalse(SharedPref.getSubscriptionState(main, "22"));
        deliver(SENDER, "title", "m1", "location", "22");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aCampaignNotificationOpensItsAnnouncementStartingTheAppOrOverIt() {
        deliverCampaign("New EV bays at KLCC", "https://news.parking.example/ev");
        assertEquals(Collections.singletonList("New EV bays at KLCC"), notificationTexts());

        // tapped while the app is closed: EntryActivity starts it, which opens the announcement
        EntryActivity entry = tap(notifications().get(0), false);
        LoadingPage loadingPage = AppHost.next(entry, LoadingPage.class);
        MainActivity main = host.closeAfter(AppHost.next(loadingPage, MainActivity.class));
        assertEquals("https://news.parking.example/ev", started(main, Announcement.class).getStringExtra("Url"));

        // signed out, the running app takes no campaign itself: tapped, EntryActivity opens it
        notificationManager().cancelAll();
        deliverCampaign("Free parking this weekend", "https://news.parking.example/weekend");
        entry = tap(notifications().get(0), true);
        assertEquals("https://news.parking.example/weekend", started(entry, Announcement.class).getStringExtra("Url"));
    }
}
