/*
 * Opens screens directly by intent with their extras and checks what they do. The call tests sign
 * up, grant or withhold the audio permissions, and play the other side through the SinchManager
 * singleton's ongoing call. The test-screen test checks that UnitTestActivity asks for a sign-in
 * until a user exists, then stores a reservation. callLeaver builds the caller intent shared by
 * both call tests, and screensStarted drains the started intents that the sign-in check reads.
 */
package com.telvono.parkeasy_android;

import static com.telvono.parkeasy_android.AppHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.telvono.parkeasy_android.helpers.SinchManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Screens started only with their extras: the call screen (a Sinch call), the manual test screen. */
@RunWith(RobolectricTestRunner.class)
public class UnreachedScreensTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * The Robolectric application, used to sign up, grant permissions and reach the audio service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aParkerCallsTheLeaverMutesTurnsTheSpeakerOnAndHangsUp() {
        AppHost.signUp(app, "+60111222333", "Parker Ali", "ali@example.com");
        // Both permissions are granted here; noCallIsPlacedSignedOutOrWithoutTheMicrophone shows
        // that without RECORD_AUDIO no call is placed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        CallSession screen = callLeaver();
        assertTrue(visibleTexts(screen).contains("Calling Leaver..."));
        assertTrue(visibleTexts(screen).contains("WXY 1234"));

        // The test answers as the callee through the ongoing call, which switches the screen to
        // its in-call buttons.
        SinchManager.getInstance().getOngoingCall().answer();
        AppHost.pass(100);
        assertTrue(visibleTexts(screen).containsAll(Arrays.asList("Hang up", "Speaker", "Mute")));
        screen.mute_Button.performClick();
        screen.speaker_Button.performClick();
        // Mute and speaker act on the system AudioManager, so their state is read from there.
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());

        screen.hangup_Button.performClick();
        assertTrue(visibleTexts(screen).contains("Call Ended"));
        // Hanging up undoes both mute and speaker and drops the ongoing call.
        assertFalse(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
        assertNull(SinchManager.getInstance().getOngoingCall());
        // The screen closes some time after Call Ended shows, so isFinishing is polled.
        AppHost.waitUntil("the call screen closes", screen::isFinishing);
    }

    @Test
    public void noCallIsPlacedSignedOutOrWithoutTheMicrophone() {
        CallSession signedOut = callLeaver();
        // With no user signed in, the screen shows this toast and finishes.
        assertEquals("Initialization failed, please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(signedOut.isFinishing());

        AppHost.signUp(app, "+60111222444", "Parker Bala", "bala@example.com");
        CallSession withoutPermission = callLeaver();
        assertEquals("android.permission.RECORD_AUDIO permission is not granted.", ShadowToast.getTextOfLatestToast());
        // Signed in but without RECORD_AUDIO, the screen stays open and its toast names the
        // missing permission.
        assertFalse(withoutPermission.isFinishing());
        assertNull(SinchManager.getInstance().getOngoingCall());
    }

    @Test
    public void theTestScreenAsksForASignInThenReservesZone15AsTheSignedInUser() {
        MainActivity main = AppHost.startApp();
        UnitTestActivity screen = AppHost.open(UnitTestActivity.class, new Intent(main, UnitTestActivity.class));
        // With no user yet, the test screen starts SignIn.
        assertTrue(screensStarted(screen).contains(SignIn.class.getName()));

        AppHost.signUp(main, "+60111222555", "Tester", "tester@example.com");
        AppHost.showAgain(screen);
        // After signUp, showing the screen again must not start SignIn; only intents started since
        // the previous screensStarted call are seen.
        assertFalse(screensStarted(screen).contains(SignIn.class.getName()));
        screen.findViewById(R.id.button).performClick();

        // The reservation is stored asynchronously, so the local reservation database is polled
        // until it holds one entry.
        AppHost.waitUntil("the reservation is stored", () -> AppHost.tickets().getReservationDatabase(screen).size() == 1);
        assertEquals("15", AppHost.tickets().getReservationDatabase(screen).get(0).getZoneId());
    }

    private CallSession callLeaver() {
        // CarPlate is the text the call screen shows, and Mode Caller gives the "Calling
        // Leaver..." state checked first.
        Intent intent = new Intent(app, CallSession.class)
                .putExtra("Mode", "Caller")
                .putExtra("Who", "Parker")
                .putExtra("CarPlate", "WXY 1234")
                .putExtra("Callee", "leaver-1");
        return AppHost.open(CallSession.class, intent);
    }

    /** The screens started since the last look (started intents are the process's, not one activity's). */
    private static List<String> screensStarted(Activity from) {
        List<String> screens = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // a later call sees only newer starts.
        for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null; intent = shadowOf(from).getNextStartedActivity()) {
            // Intents without a component are skipped.
            if (intent.getComponent() != null) {
                screens.add(intent.getComponent().getClassName());
            }
        }
        return screens;
    }
}
