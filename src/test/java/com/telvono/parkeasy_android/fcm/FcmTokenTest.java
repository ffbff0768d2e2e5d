package com.telvono.parkeasy_android.fcm;

import com.telvono.parkeasy_android.AppHost;
import com.telvono.parkeasy_android.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A token FCM renews (a class of its own: one sign-in per process). */
@RunWith(RobolectricTestRunner.class)
public class FcmTokenTest {

    @Rule
    public final AppRule host = new AppRule();

    @Test
    public void aNewTokenReachesTheBackend() {
        AppHost.signUp(RuntimeEnvironment.getApplication(), "+60112223344", "Aina", "aina@example.com");
        host.startApp();

        PushHost.messagingService().onNewToken("fcm-token-1");

        AppHost.waitUntil("the backend has the token", () -> "fcm-token-1".equals(host.backend().fcmId("+60112223344")));
    }
}
