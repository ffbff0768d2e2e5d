/*
 * A text view that always claims to have focus. It forwards focus and window-focus changes to
 * AppCompatTextView only when focus is gained, so a loss of focus never reaches the superclass
 * handling.
 */
package com.telvono.parkeasy_android.custom_view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SrcollingTextView extends AppCompatTextView {
    public SrcollingTextView(Context context) {
        super(context);
    }

    public SrcollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SrcollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if(focused)
            super.onWindowFocusChanged(focused);
    }

    /**
     * Returning true makes focus-dependent TextView behaviour, such as marquee scrolling, act as
     * if the view were focused.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
