package com.telvono.parkeasy_android.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.custom_activities.ParkeasyApplication;

import java.util.List;

/**
 * The app's voice calling, one per process. The client runs for the signed-in user; it places a
 * call and holds it as the ongoing call until it ends, and keeps the microphone mute and the
 * loudspeaker on the device's audio for whichever call is up.
 */
public class SinchManager {

    /** A call was asked for while no user is signed in, so the client has not started. */
    public static class SinchClientNotStartedException extends Exception {
        public SinchClientNotStartedException() {
            super("The calling client has not started: no user is signed in.");
        }
    }

    private static SinchManager instance;
    private Call ongoingCall;
    private boolean mute = false;
    private boolean loudSpeaker = false;

    public static synchronized SinchManager getInstance() {
        if (instance == null) {
            instance = new SinchManager();
        }
        return instance;
    }

    /**
     * Places a call to the callee's user id. Calling needs the microphone and the phone state; the
     * call starts progressing (the callee's phone rings) once the caller's listeners are attached.
     */
    public Call call(String calleeId) throws SinchClientNotStartedException {
        Context context = ParkeasyApplication.getContext();
        if (!AuthManagerImpl.getInstance(context).isLoggedIn()) {
            throw new SinchClientNotStartedException();
        }
        for (String permission : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE}) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                throw new MissingPermissionException(permission);
            }
        }
        final Call call = new Call(calleeId);
        ongoingCall = call;
        call.addCallListener(new CallListener() {
            @Override
            public void onCallProgressing(Call call) {
            }

            @Override
            public void onCallEstablished(Call call) {
            }

            @Override
            public void onCallEnded(Call call) {
                if (ongoingCall == call) {
                    ongoingCall = null;
                }
            }

            @Override
            public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                call.progress();
            }
        });
        return call;
    }

    public Call getOngoingCall() {
        return ongoingCall;
    }

    public void mute(boolean mute) {
        this.mute = mute;
        audioManager().setMicrophoneMute(mute);
    }

    public boolean isMute() {
        return mute;
    }

    public void loudSpeaker(boolean on) {
        loudSpeaker = on;
        audioManager().setSpeakerphoneOn(on);
    }

    public boolean isLoudSpeakerOn() {
        return loudSpeaker;
    }

    private AudioManager audioManager() {
        return (AudioManager) ParkeasyApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
