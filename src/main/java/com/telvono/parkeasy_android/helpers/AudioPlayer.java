package com.telvono.parkeasy_android.helpers;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

/**
 * The tones of a call screen: the device's ringtone for an incoming call (unless the phone is set
 * silent or to vibrate) and the ringback tone on the call stream while an outgoing call rings.
 */
public class AudioPlayer {

    private final Context context;
    private Ringtone ringtone;
    private ToneGenerator progressTone;

    public AudioPlayer(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public void playRingtone() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (ringtone == null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            // Null when the device has no ringtone to play.
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    public void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    public void playProgressTone() {
        if (progressTone == null) {
            progressTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
            progressTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        }
    }

    public void stopProgressTone() {
        if (progressTone != null) {
            progressTone.stopTone();
            progressTone.release();
            progressTone = null;
        }
    }
}
