package com.telvono.parkeasy_android.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * A TextView whose text shrinks, down to 8sp, until it fits the view's bounds. The text size the
 * layout gives is the largest size used.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    public AutoResizeTextView(Context context) {
        super(context);
        enableAutoResize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        enableAutoResize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        enableAutoResize();
    }

    private void enableAutoResize() {
        int maxSize = Math.round(getTextSize());
        int minSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        // a layout size at or under the minimum leaves the text as it is
        if (maxSize > minSize) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, minSize, maxSize, 1,
                    TypedValue.COMPLEX_UNIT_PX);
        }
    }
}
