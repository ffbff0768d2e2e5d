/*
 * Wraps one Bitmap as a FrameContent, and getContent returns the same instance it was given.
 */
package com.telvono.parkeasy_android.custom_view.frame_player.content;

import android.graphics.Bitmap;

public class BitmapFrameContent implements FrameContent{

    private Bitmap bitmap;

    public BitmapFrameContent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getContent() {
        return bitmap;
    }
}
