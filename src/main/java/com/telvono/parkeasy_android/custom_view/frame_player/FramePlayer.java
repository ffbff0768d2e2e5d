/*
 * Animates an ImageView through a list of Frame objects: it shows one frame, then schedules the
 * next on the main looper after that frame's length. play, pause and stop move the player between
 * STOPPED, PLAYING and PAUSED, and the index of the last frame shown is kept so a paused player
 * can resume from it. Frames can be added and looping set before playback; with looping off, the
 * player stops on the last frame.
 */
package com.telvono.parkeasy_android.custom_view.frame_player;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.IntDef;

import com.telvono.parkeasy_android.custom_view.frame_player.content.BitmapFrameContent;
import com.telvono.parkeasy_android.custom_view.frame_player.content.DrawableFrameContent;
import com.telvono.parkeasy_android.custom_view.frame_player.content.DrawableResFrameContent;
import com.telvono.parkeasy_android.debug.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class FramePlayer {

    private static final String TAG = "FramePlayer";

    @IntDef({STOPPED, PLAYING, PAUSED})
    @Retention(RetentionPolicy.SOURCE)
    @interface FramePlayerState {
    }

    private static final int STOPPED = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;

    private @FramePlayerState int framePlayerState = STOPPED;
    private List<Frame> frameList = new ArrayList<>();
    private boolean shouldLooping = true;
    /**
     * Index of the frame last drawn, set inside the posted image update; -1 means nothing has been
     * drawn since the last stop.
     */
    private int playerPausedFrame = -1;
    private ImageView animationContainer;
    /**
     * Handler and runnable of the pending advance, kept so pause can cancel it.
     */
    private Handler frameChangeHandler;
    private Runnable nextFramePlay;


    public FramePlayer(ImageView animationContainer, Frame... frames) {
        this.animationContainer = animationContainer;
        for (int i = 0; i < frames.length; i++) {
            frameList.add(frames[i]);
        }
    }

    public FramePlayer addFrame(Frame frame) {
        // Adding frames is refused only while PLAYING; PAUSED or STOPPED players accept them.
        if (framePlayerState == PLAYING) {
            throw new IllegalStateException("Add frame must be called when animation is not playing");
        }
        frameList.add(frame);
        return this;
    }

    public FramePlayer loop(boolean shouldLoop) {
        this.shouldLooping = shouldLoop;
        return this;
    }

    public void play() {
        switch (framePlayerState) {
            case PAUSED:
                // Resumes on the frame that was showing and gives it its full length again;
                // Math.max turns an unset -1 into frame 0. Example: with 1000 ms frames, paused
                // 400 ms into frame 2, play redraws frame 2 and advances 1000 ms later.
                play(Math.max(playerPausedFrame, 0));
                break;
            case PLAYING:
                break;
            case STOPPED:
                play(0);
                break;
            default:
                Log.wtf(TAG, "Illegal frame player state");
        }
    }

    public void stop() {
        switch (framePlayerState) {
            case PAUSED:
                stop(playerPausedFrame);
                break;
            case PLAYING:
                // Pausing first cancels the scheduled advance before the image is cleared.
                pause();
                stop(playerPausedFrame);
                break;
            case STOPPED:
                break;
            default:
                Log.wtf(TAG, "Illegal frame player state");
        }
    }

    public void pause() {
        if (framePlayerState != PLAYING
                || frameChangeHandler == null
                || nextFramePlay == null) {
            return;
        }
        frameChangeHandler.removeCallbacks(nextFramePlay);
        framePlayerState = PAUSED;
    }

    private void play(int frameIndex) {
        // Only the upper bound is checked; callers pass 0, a paused index clamped at 0, or the
        // next index.
        if (frameIndex >= frameList.size()) {
            throw new IndexOutOfBoundsException("Frame index out of bound");
        }
        framePlayerState = PLAYING;
        Frame currentFrame = frameList.get(frameIndex);

        /*---------- Update the frame -----------*/
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper, so play may be called from another thread;
                // playerPausedFrame changes only after the image has been set.
                switch (currentFrame.getFrameType()) {
                    case Frame.BITMAP:
                        animationContainer.setImageBitmap(((BitmapFrameContent) currentFrame.getContent()).getContent());
                        break;
                    case Frame.DRAWABLE:
                        animationContainer.setImageDrawable(((DrawableFrameContent) currentFrame.getContent()).getContent());
                        break;
                    case Frame.RESOURCE_ID:
                        animationContainer.setImageResource(((DrawableResFrameContent) currentFrame.getContent()).getContent());
                        break;
                }
                playerPausedFrame = frameIndex;
            }
        });

        frameChangeHandler = new Handler(Looper.getMainLooper());
        nextFramePlay = new Runnable() {
            @Override
            public void run() {
                // Advances in order; after the last frame it restarts at 0 when looping, or marks
                // STOPPED and leaves the last image shown. Example: with three frames and no
                // looping, the player shows 0, 1, 2, then stops.
                if (frameIndex < frameList.size() - 1) {
                    play(frameIndex + 1);
                } else if (frameIndex == frameList.size() - 1) {
                    if (shouldLooping) {
                        play(0);
                    } else {
                        framePlayerState = STOPPED;
                    }
                }
            }
        };
        // Each frame's own length sets the delay before the next, so frames can have different
        // durations.
        frameChangeHandler.postDelayed(nextFramePlay, currentFrame.getFrameLength());
    }

    private void stop(int frameIndex) {
        if (frameIndex >= frameList.size()) {
            throw new IndexOutOfBoundsException("Frame index out of bound");
        }
        framePlayerState = STOPPED;
        // Reset to the no-frame value; a later play from STOPPED restarts at frame 0.
        playerPausedFrame = -1;
        Frame currentFrame = frameList.get(frameIndex);

        /*---------- Remove the frame -----------*/
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Clears the image through the setter that matches the type of the frame being
                // stopped on.
                switch (currentFrame.getFrameType()) {
                    case Frame.BITMAP:
                        animationContainer.setImageBitmap(null);
                        break;
                    case Frame.DRAWABLE:
                        animationContainer.setImageDrawable(null);
                        break;
                    case Frame.RESOURCE_ID:
                        animationContainer.setImageResource(0);
                        break;
                }
            }
        });
    }
}
