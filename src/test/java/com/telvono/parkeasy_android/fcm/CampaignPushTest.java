package com.telvono.parkeasy_android.fcm;

import static com.telvono.parkeasy_android.fcm.PushHost.deliverCampaign;
import static com.telvono.parkeasy_android.fcm.PushHost.notifications;
import static com.telvono.parkeasy_android.fcm.PushHost.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvono.parkeasy_android.Announcement;
import com.telvono.parkeasy_android.AppHost;
import com.telvono.parkeasy_android.AppRule;
import com.telvono.parkeasy_android.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A campaign push to a signed-in user's running app (a class of its own: one sign-in per process). */
@RunWith(RobolectricTestRunner.class)
public class CampaignPushTest {

    @Rule
    public final AppRule host = new AppRule();

    @Test
    public void aCampaignOpensItsAnnouncementInTheRunningApp() {
        AppHost.signUp(RuntimeEnvironment.getApplication(), "+60112223344", "Aina", "aina@example.com");
        MainActivity main = host.startApp();

        deliverCampaign("New EV bays at KLCC", "https://news.parking.example/ev");

        assertEquals("https://news.parking.example/ev", started(main, Announcement.class).getStringExtra("Url"));
        assertTrue(notifications().isEmpty());
    }
}
