/*
 * Wraps a PopupWindow around a given view; the window fills the screen, takes touches and focus,
 * and ignores outside taps. show centers it, using the content view itself as the anchor, and
 * dismissOnUiThread posts dismissal to an Activity's UI thread.
 */
package com.telvono.parkeasy_android.custom_view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public class PopupWindowHelper extends PopupWindow {

    private View popupLayout;

    public PopupWindowHelper(View popupView) {
        super(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        popupLayout = popupView;

        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(false);

        setContentView(popupView);

    }

    public void show() {
        showAtLocation(popupLayout, Gravity.CENTER, 0, 0);
    }

    public View getLayout() {
        return popupLayout;
    }

    public void dismissOnUiThread(final Activity activity) {
        // isShowing is read on the caller's thread before posting, so a popup that is not showing
        // at that moment is left alone.
        if (!isShowing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });

    }
}
