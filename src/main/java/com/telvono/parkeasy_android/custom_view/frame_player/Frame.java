/*
 * Describes one animation frame for FramePlayer: how long it is shown, in milliseconds, and its
 * image as a Drawable, a Bitmap or a drawable resource id. The constructor used fixes the type,
 * and getContent wraps the matching field in a FrameContent of that type.
 */
package com.telvono.parkeasy_android.custom_view.frame_player;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.IntDef;

import com.telvono.parkeasy_android.custom_view.frame_player.content.BitmapFrameContent;
import com.telvono.parkeasy_android.custom_view.frame_player.content.DrawableFrameContent;
import com.telvono.parkeasy_android.custom_view.frame_player.content.DrawableResFrameContent;
import com.telvono.parkeasy_android.custom_view.frame_player.content.FrameContent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Frame {

    public static final int DRAWABLE = 0;
    public static final int BITMAP = 1;
    public static final int RESOURCE_ID = 2;
    /**
     * Frames built without an explicit length are shown for 1000 ms.
     */
    private static final long DEFAULT_FRAME_LENGTH = 1000;
    private long frameLengthInMilli;
    private @FrameType int frameType;
    private Bitmap bitmap;
    private Drawable drawable;
    private int drawableResId;


    /**
     * A lone int argument resolves here, so new Frame(500) makes a resource frame with id 500, not
     * a 500 ms frame.
     */
    public Frame(int resId) {
        this(DEFAULT_FRAME_LENGTH, resId);
    }

    public Frame(Bitmap bitmap) {
        this(DEFAULT_FRAME_LENGTH, bitmap);
    }

    public Frame(Drawable drawable) {
        this(DEFAULT_FRAME_LENGTH, drawable);
    }

    public Frame(long frameLengthInMilli, int resId) {
        this.frameType = RESOURCE_ID;
        this.frameLengthInMilli = frameLengthInMilli;
        drawableResId = resId;
    }

    public Frame(long frameLengthInMilli, Bitmap bitmap) {
        this.frameType = BITMAP;
        this.frameLengthInMilli = frameLengthInMilli;
        this.bitmap = bitmap;
    }

    public Frame(long frameLengthInMilli, Drawable drawable) {
        this.frameType = DRAWABLE;
        this.frameLengthInMilli = frameLengthInMilli;
        this.drawable = drawable;
    }

    @IntDef({DRAWABLE, BITMAP, RESOURCE_ID})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FrameType {
    }

    public long getFrameLength() {
        return frameLengthInMilli;
    }

    public @FrameType int getFrameType() {
        return this.frameType;
    }

    /**
     * Builds a new wrapper on every call; only the field matching frameType is set, so the other
     * fields stay null or 0.
     */
    public FrameContent getContent() {
        switch (getFrameType()) {
            case Frame.DRAWABLE:
                return new DrawableFrameContent(drawable);
            case Frame.BITMAP:
                return new BitmapFrameContent(bitmap);
            case Frame.RESOURCE_ID:
                return new DrawableResFrameContent(drawableResId);
            default:
                // Reachable only if frameType holds a value outside the three constants, which the
                // constructors never set.
                throw new IllegalStateException("No correct type of frame content found");
        }
    }

}
