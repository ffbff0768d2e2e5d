/*
 * Keeps one shared full-screen loading popup with a message and a spinning logo, tied to whichever
 * Activity last showed it. show checks that the Activity is still alive and rebuilds the popup
 * when none exists or the Activity has changed. It then posts showing the popup, updating the text
 * and starting the animation to that Activity's UI thread. dismiss posts closing the popup on the
 * remembered Activity, and releaseInstance drops the shared instance so the next show builds a new
 * one.
 */
package com.telvono.parkeasy_android.custom_view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.os.System;

public class ParkeasyProgressDialog {
    /**
     * Created lazily by show and cleared by releaseInstance; the popup fields below belong to this
     * single instance.
     */
    private static ParkeasyProgressDialog pDialog = null;
    PopupWindow parkeasyProgressDialog;
    View layout;
    TextView message_textview;
    View animation_view;
    private static Activity previousActivity = null; // the Activity the dialog is currently attached to

    public static void show(Activity activity, final String message) {
        if (activity == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity.isDestroyed()) {
            return;
        }

        // otherwise if the Activity is active, move on.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity.isDestroyed()) {
            return;
        }

        System.hideKeyboard(activity);

        if (pDialog == null) {
            pDialog = new ParkeasyProgressDialog();
        }

        // When the same Activity calls again and the popup already exists, nothing is rebuilt; the
        // posted block below only changes the text and restarts the spin.
        if (pDialog.parkeasyProgressDialog == null || previousActivity != activity) { // rebuild the popup if it doesn't exist yet or the Activity changed

            // This runs while previousActivity still names the old Activity, so the old popup is
            // closed through that Activity's UI thread before the reference is replaced.
            dismiss();

            previousActivity = activity;

            LayoutInflater
                    layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            pDialog.layout = layoutInflater.inflate(R.layout.popup_parkeasy_loading, null);
            pDialog.parkeasyProgressDialog = new PopupWindow(pDialog.layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            pDialog.parkeasyProgressDialog.setTouchable(true);
            pDialog.parkeasyProgressDialog.setFocusable(true);

            pDialog.parkeasyProgressDialog.setOutsideTouchable(false);

            // Find the TextView
            pDialog.message_textview = (TextView) pDialog.layout.findViewById(R.id.message);

            // Find the animation view
            pDialog.animation_view = (View) pDialog.layout.findViewById(R.id.logo_spinning);

        }

        // Every view call is posted here. dismiss keeps the popup object, so a later show on the
        // same Activity finds it not showing and displays it again.
        previousActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!pDialog.parkeasyProgressDialog.isShowing())
                    pDialog.parkeasyProgressDialog.showAtLocation(pDialog.layout,
                            Gravity.CENTER, 0, 0);

                pDialog.message_textview.setText(message);

                // load the animation
                final Animation rotation = AnimationUtils.loadAnimation(pDialog.layout.getContext(), R.anim.rotate);

                // restart the rotation each time it ends
                rotation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation a) {
                    }

                    public void onAnimationRepeat(Animation a) {
                    }

                    public void onAnimationEnd(Animation a) {
                        pDialog.animation_view.startAnimation(rotation);
                    }
                });

                // start the spinning animation
                pDialog.animation_view.startAnimation(rotation);

            }
        });

    }

    public static void dismiss() {
        if (pDialog == null) {
            return;
        }

        if (previousActivity == null) {
            return;
        }

        if (previousActivity.isFinishing()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && previousActivity.isDestroyed()) {
            return;
        }
        // otherwise only dismiss if the parkeasyProgressDialog is not null (has not been init yet), 
        // if we try to dismiss something whic has not been initialise yet it will give NullPointerException
        if (pDialog.parkeasyProgressDialog != null) {
            // Captured now so the posted block closes the popup that exists at this moment, even
            // if show replaces the field before the block runs.
            final PopupWindow popup = pDialog.parkeasyProgressDialog;
            previousActivity.runOnUiThread(new Runnable() {
                public void run() {

                    if (popup == null)
                        return;

                    if (popup.isShowing())
                        popup.dismiss();
                }
            });
        }
    }

    /**
     * Only the instance is cleared and previousActivity keeps its value. The next show creates a
     * new instance whose popup is null, so the popup is rebuilt.
     */
    public static void releaseInstance() {
        pDialog = null;
    }
}
