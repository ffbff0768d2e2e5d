/*
 * The setters are private, so only the nested Builder can fill in the message, color, dismiss
 * delay and click listener; push(ParkeasyNotificationContent) reads them back through the getters.
 */
package com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification;

import android.view.View;

import com.telvono.parkeasy_android.R;

public class ParkeasyNotificationContent {

    private String message;
    /**
     * Holds a color resource id rather than a color value, as the R.color default shows.
     */
    private int backgroundColor;
    private long dismissDelay;
    private View.OnClickListener onClickListener;

    private ParkeasyNotificationContent() {}

    private void setMessage(String message) {
        this.message = message;
    }

    private void setBackgroundColor(int backgroundColor) {this.backgroundColor = backgroundColor;}

    private void setDismissDelay(long dismissDelay) {this.dismissDelay = dismissDelay;}

    private void setOnClickListener(View.OnClickListener onClick) {this.onClickListener = onClick;}

    public String getMessage() {
        return message;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public long getDismissDelay() {
        return dismissDelay;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public static class Builder {

        private ParkeasyNotificationContent content;

        /**
         * The defaults match a plain push: the default blue, a -1 delay that the manager treats as
         * no auto-dismiss, and no click listener.
         */
        public Builder(String initialMessage) {

            content = new ParkeasyNotificationContent();

            content.setMessage(initialMessage);
            content.setBackgroundColor(R.color.parkeasyBgblue);
            content.setDismissDelay((long)-1);
            content.setOnClickListener(null);
        }

        public Builder message(String message) {
            content.setMessage(message);
            return this;
        }

        public Builder color(int backgroundColor) {
            content.setBackgroundColor(backgroundColor);
            return this;
        }

        public Builder dismissDelay(long dismissDelay) {
            content.setDismissDelay(dismissDelay);
            return this;
        }

        public Builder onClickListener(View.OnClickListener OnClick) {
            content.setOnClickListener(OnClick);
            return this;
        }

        /**
         * Returns the same object on every call, so later builder calls also change content that
         * was returned earlier.
         */
        public ParkeasyNotificationContent build() {
            return content;
        }

    }
}
