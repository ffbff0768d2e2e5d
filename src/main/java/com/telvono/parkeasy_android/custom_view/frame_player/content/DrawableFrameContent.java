/*
 * Wraps one Drawable as a FrameContent; getContent narrows the return type to Drawable and returns
 * the instance passed in.
 */
package com.telvono.parkeasy_android.custom_view.frame_player.content;

import android.graphics.drawable.Drawable;

public class DrawableFrameContent implements FrameContent {

    private Drawable drawable;

    public DrawableFrameContent(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getContent() {
        return drawable;
    }
}
