package com.telvono.parkeasy_android.utils;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

/**
 * Builds styled text for labels and buttons. Styles chain: styleColor("Quit", "red").styleUnderline().
 */
public class TextStyling {

    public static StyledString styleUnderline(String text) {
        return new StyledString(text).styleUnderline();
    }

    /**
     * colorName is a name Color.parseColor knows ("red", "blue", ...) or a "#RRGGBB" value.
     */
    public static StyledString styleColor(String text, String colorName) {
        return new StyledString(text).styleColor(colorName);
    }

    /**
     * Each style covers the whole text.
     */
    public static class StyledString {
        private SpannableString spannable;

        StyledString(String text) {
            spannable = new SpannableString(text);
        }

        public StyledString styleUnderline() {
            spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return this;
        }

        public StyledString styleColor(String colorName) {
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor(colorName)), 0, spannable.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return this;
        }

        public Spanned getSpanned() {
            return spannable;
        }
    }
}
