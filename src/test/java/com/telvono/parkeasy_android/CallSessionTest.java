package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.helpers.SinchManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CallSessionTest {

    private BackendServer backend;
    private Application app;

    @Before
    public void startBackend() {
        backend = AppHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty(Url.BASE_URL_PROPERTY);
    }

    @Test
    public void aParkerCallsTheLeaverMutesTurnsTheSpeakerOnAndHangsUp() {
        AppHost.signUp(app, "+60111222333", "Parker Ali", "ali@example.com");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        CallSession screen = callLeaver();
        assertTrue(AppHost.visibleTexts(screen).contains("Calling Leaver..."));
        assertTrue(AppHost.visibleTexts(screen).contains("WXY 1234"));

        SinchManager.getInstance().getOngoingCall().answer();
        AppHost.pass(100);
        assertTrue(AppHost.visibleTexts(screen).containsAll(Arrays.asList("Hang up", "Speaker", "Mute")));
        screen.mute_Button.performClick();
        screen.speaker_Button.performClick();
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());

        screen.hangup_Button.performClick();
        assertTrue(AppHost.visibleTexts(screen).contains("Call Ended"));
        assertFalse(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
        assertNull(SinchManager.getInstance().getOngoingCall());
        AppHost.waitUntil("the call screen closes", screen::isFinishing);
    }

    @Test
    public void noCallIsPlacedSignedOutOrWithoutTheMicrophone() {
        CallSession signedOut = callLeaver();
        assertEquals("Initialization failed, please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(signedOut.isFinishing());

        AppHost.signUp(app, "+60111222444", "Parker Bala", "bala@example.com");
        CallSession withoutPermission = callLeaver();
        assertEquals("android.permission.RECORD_AUDIO permission is not granted.", ShadowToast.getTextOfLatestToast());
        assertFalse(withoutPermission.isFinishing());
        assertNull(SinchManager.getInstance().getOngoingCall());
    }

    private CallSession callLeaver() {
        Intent intent = new Intent(app, CallSession.class)
                .putExtra("Mode", "Caller")
                .putExtra("Who", "Parker")
                .putExtra("CarPlate", "WXY 1234")
                .putExtra("Callee", "leaver-1");
        CallSession screen = Robolectric.buildActivity(CallSession.class, intent).setup().get();
        AppHost.pass(100);
        return screen;
    }
}
