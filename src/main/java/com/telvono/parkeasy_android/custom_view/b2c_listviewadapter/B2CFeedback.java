/*
 * Holds one feedback option's text and whether it is checked; the feedback adapter reads both to
 * fill a row and writes the checked flag back when the row is tapped.
 */
package com.telvono.parkeasy_android.custom_view.b2c_listviewadapter;

public class B2CFeedback {
    private String feedBackText;
    private boolean isChecked;

    public B2CFeedback(String feedBackText, boolean isChecked) {
        this.feedBackText = feedBackText;
        this.isChecked = isChecked;
    }

    public String getFeedBackText() {
        return feedBackText;
    }

    public void setFeedBackText(String feedBackText) {
        this.feedBackText = feedBackText;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
