/*
 * Holds a drawable resource id as a FrameContent; getContent boxes the stored int into an Integer
 * on each call.
 */
package com.telvono.parkeasy_android.custom_view.frame_player.content;

public class DrawableResFrameContent implements FrameContent{

    private int drawableResId;

    public DrawableResFrameContent(int drawableResId) {
        this.drawableResId = drawableResId;
    }

    @Override
    public Integer getContent() {
        return drawableResId;
    }
}
