package com.telvono.parkeasy_android.custom_view;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.custom_activities.CustomActivity;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.helpers.CountdownTimer;
import com.telvono.parkeasy_android.utils.Converter;

/**
 * One shared progress popup with a cancel button and an optional minute:second timer. All static
 * methods act on a single lazily created instance tied to the activity it was last shown on.
 */
public class CancellableProgressDialog
{
    private static final String TAG = "CancellableProgressDialog";

    /**
     * The shared instance. show creates it on first use, and only releaseInstance clears it.
     */
    private static CancellableProgressDialog cancellablePdialog;

    View layout;
    LinearLayout popupLayout;
    PopupWindow parkeasyProgressDialog;
    TextView message_textview;
    Button button;
    TextView countDownSeparator;
    TextView countDownMin;
    TextView countDownSecond;
    View animation_view;
    CountdownTimer countdownTimer;

    int autoCancelTracker = -1;     // Initialized to invalid value
    int countUpStartTimeTracker = -1;       // Initialized to invalid value
    /**
     * Keeps the last click listener so a caller can show again with the same handler through
     * getOnClickListenerDelegate.
     */
    View.OnClickListener listenerTracker;
    boolean isCountUp; // tracker for count up or down.

    // Use for multi instance auto dismiss
    private static Activity previousActivity;

    /**
     * To display progress dialog with a cancel button
     *
     * @param currentActivity the current <ParkeasyActivity>
     * @param message the message that the author want to show
     * @param listener the listener that will handle the click event of the cancel button
     * @param <ParkeasyActivity> should be one of the class that extends ParkeasyActivity
     */
    public static <ParkeasyActivity extends CustomActivity>
    void show(ParkeasyActivity currentActivity,
              CharSequence message,
              View.OnClickListener listener) {
        // Zero hides the timer digits and starts no CountdownTimer.
        show(currentActivity, message, listener, 0);
    }

    /**
     * To display progress dialog with a cancel button
     *
     * @param currentActivity the current <ParkeasyActivity>
     * @param message the message that the author want to show
     * @param listener the listener that will handle the click event of the cancel button
     * @param countDownStartInSecond the auto cancel time (in second), the timer is hidden if zero
     * @param <ParkeasyActivity> should be one of the class that extends ParkeasyActivity
     */
    public static <ParkeasyActivity extends CustomActivity>
    void show(ParkeasyActivity currentActivity,
              CharSequence message,
              View.OnClickListener listener,
              int countDownStartInSecond) {
        // Passes countUp as true, so a non-zero time is displayed counting up from 00:00, while
        // the value still sets the length handed to CountdownTimer.
        show(currentActivity,
                message,
                listener,
                countDownStartInSecond,
                true); // if not count up is a count down
    }

    /**
     * To display progress dialog with a cancel button
     *
     * @param currentActivity the current <ParkeasyActivity>
     * @param message the message that the author want to show
     * @param listener the listener that will handle the click event of the cancel button
     * @param countDownStartInSecond the auto cancel time (in second), the timer is hidden if zero
     * @param isCountUp to decide is it count up or down
     * @param <ParkeasyActivity> should be one of the class that extends ParkeasyActivity
     */
    public static <ParkeasyActivity extends CustomActivity>
    void show(ParkeasyActivity currentActivity,
              CharSequence message,
              View.OnClickListener listener,
              int countDownStartInSecond,
              boolean isCountUp) {
        // A count-up starts from zero seconds.
        show(currentActivity, message, listener, countDownStartInSecond, isCountUp, 0);
    }

    /**
     * If this is to display a new message, and isCountUp = true
     * Therefore, countUpStartTimeInSecond = 0.
     *
     * <br/>
     *
     * Else if this is to change the message in the progress dialog,
     * Then send in the tracker count up/ count down and counter,
     * so that can continue the counter timer display
     */
    public static <ParkeasyActivity extends CustomActivity>
    void show(final ParkeasyActivity currentActivty,
              final CharSequence message,
              final View.OnClickListener clickListener,
              final int autoCancelInSeconds,
              final boolean countUp,
              final int countUpStartTimeSecond) {
        Log.d(TAG, "show");

        // Stops the previous timer first so its interval callbacks no longer write into the shared
        // views that are about to be reused.
        if (cancellablePdialog != null) {
            if (cancellablePdialog.countdownTimer != null) {
                cancellablePdialog.countdownTimer.cancel();
            }
        }

        // specify no old progress dialogs are being displayed and activity still running
        if (currentActivty == null)
            return;

        // Returns before touching any view when the activity is finishing or destroyed, since
        // there is no live window to attach the popup to.
        if (currentActivty.isFinishing() == true)
            return;

        // isDestroyed is only checked on API 18 and up; older versions rely on the isFinishing
        // check alone.
        if (Build.VERSION.SDK_INT >= 18) {
            if (currentActivty.isDestroyed() == true)
                return;
        }

        com.telvono.parkeasy_android.os.System.hideKeyboard(currentActivty);

        if (cancellablePdialog == null) {
            cancellablePdialog = new CancellableProgressDialog();
        }

        // Views are rebuilt when none exist or the activity has changed, because the popup and
        // inflated layout belong to the old activity's context.
        if ((cancellablePdialog.parkeasyProgressDialog == null) ||
                (previousActivity != currentActivty)) {
            // previousActivity still holds the old activity here, so this dismisses the popup
            // there; it is reassigned only after this block.
            dismiss();

            // it's show, get the UI and animation from xml and attach to the CancellableProgressDialog
            LayoutInflater layoutInflater =
                    (LayoutInflater) currentActivty.getSystemService(currentActivty.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the PopupWindow supplies the container.
            cancellablePdialog.layout = layoutInflater.inflate(R.layout.zkiv_p2p_spinning_p_pdialog_w_timer, null);
            cancellablePdialog.popupLayout = (LinearLayout) cancellablePdialog.layout.findViewById(R.id.p2p_spinning_p_popup_layout);
            cancellablePdialog.parkeasyProgressDialog =
                    new PopupWindow(cancellablePdialog.layout,
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
            // Popup is touchable and focusable, touches outside are not handled
            cancellablePdialog.parkeasyProgressDialog.setTouchable(true);
            cancellablePdialog.parkeasyProgressDialog.setFocusable(true);
            cancellablePdialog.parkeasyProgressDialog.setOutsideTouchable(false);

            // locate different layout components
            cancellablePdialog.message_textview = (TextView)
                    cancellablePdialog.layout.findViewById(R.id.p2p_pdialog_message);
            cancellablePdialog.button =
                    (Button) cancellablePdialog.layout.findViewById(R.id.p2p_pdialog_button);
            cancellablePdialog.animation_view = (View) cancellablePdialog.layout.findViewById(R.id.logo_spinning);
            cancellablePdialog.countDownSeparator = (TextView) cancellablePdialog.layout.findViewById(R.id.time_separator);
            cancellablePdialog.countDownMin = (TextView) cancellablePdialog.layout.findViewById(R.id.time_minute);
            cancellablePdialog.countDownSecond = (TextView) cancellablePdialog.layout.findViewById(R.id.time_second);
        }

        // Change display text and change animation

        previousActivity = currentActivty;

        // The listener is set on the calling thread, before the UI runnable below runs.
        cancellablePdialog.button.setOnClickListener(clickListener);

        // All view work is posted to the UI thread, so show can be called from any thread.
        previousActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Saved so callers can read the settings back through the getters and show again
                // with the same ones.
                cancellablePdialog.autoCancelTracker = autoCancelInSeconds;
                cancellablePdialog.listenerTracker = clickListener;
                cancellablePdialog.isCountUp = countUp; // Mark either the count is up or down.

                android.util.Log.d(TAG, "ui activity thread, showing updated p dialog with message: " + message);

                android.util.Log.d(TAG, "show if not yet");

                cancellablePdialog.parkeasyProgressDialog.showAtLocation(cancellablePdialog.layout,
                        Gravity.CENTER,0,0);

                Animation animation;
                animation = AnimationUtils.loadAnimation(currentActivty, R.anim.fade_in_shrink);
                cancellablePdialog.popupLayout.startAnimation(animation);

                // update text
                android.util.Log.d(TAG, "update text");
                cancellablePdialog.message_textview.setText(message);

                // update animation
                Animation rotation = AnimationUtils.loadAnimation(cancellablePdialog.layout.getContext(), R.anim.rotate);
                // Starts the rotation again each time it ends, so the logo keeps spinning whatever
                // repeat settings the animation has.
                rotation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cancellablePdialog.animation_view.startAnimation(rotation);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                cancellablePdialog.animation_view.startAnimation(rotation);

                // Display the count down timer
                Log.d(TAG, "auto cancel in second: " + autoCancelInSeconds);
                // Zero means no auto-cancel: the digits are hidden and no new timer is created;
                // the previous one was already cancelled.
                if (autoCancelInSeconds == 0) {
                    cancellablePdialog.countDownSeparator.setVisibility(View.GONE);
                    cancellablePdialog.countDownMin.setVisibility(View.GONE);
                    cancellablePdialog.countDownSecond.setVisibility(View.GONE);
                } else {
                    cancellablePdialog.countDownSeparator.setVisibility(View.VISIBLE);
                    cancellablePdialog.countDownMin.setVisibility(View.VISIBLE);
                    cancellablePdialog.countDownSecond.setVisibility(View.VISIBLE);

                    // Set text
                    int second = autoCancelInSeconds % 60;
                    // For a count-down the first display is the full time, e.g. 125 s gives 02:05.
                    int min = autoCancelInSeconds /60 ;

                    // A count-up ignores autoCancelInSeconds for the first display and starts from
                    // countUpStartTimeSecond, e.g. 75 gives 01:15.
                    if (countUp) {
                        second = countUpStartTimeSecond;
                        min = 0;

                        // Converter is used only from 60 s up; below that the seconds are shown
                        // directly with 00 minutes.
                        if (second > 59) {
                            Converter.Time time = Converter.convert(second);
                            second = time.getSecond();
                            min = time.getMinute();
                        }
                        // Recorded so a later show can resume the count through getCountUpCounter.
                        cancellablePdialog.countUpStartTimeTracker = countUpStartTimeSecond;
                    }

                    String sec = String.valueOf(second);
                    String mi = String.valueOf(min);

                    // Pads to two digits; a minute value of 100 or more keeps three.
                    if ( sec.length() == 1 ) {
                        sec = "0" + sec;
                    }

                    if ( mi.length() == 1 ) {
                        mi = "0" + mi;
                    }

                    cancellablePdialog.countDownMin.setText(mi);
                    cancellablePdialog.countDownSecond.setText(sec);

                    // start the timer
                    cancellablePdialog.countdownTimer = new CountdownTimer();
                    // The timer length is autoCancelInSeconds in milliseconds, with one tick per
                    // 1000 ms; onTerminated closes the popup.
                    cancellablePdialog.countdownTimer.registerCallback(autoCancelInSeconds*1000, 1000, new CountdownTimer.CountdownCallback() {
                        @Override
                        public void onInterval(int millisecond) {
                            // Incremented once per tick so the tracker follows the displayed
                            // count.
                            cancellablePdialog.countUpStartTimeTracker++;
                            android.util.Log.d("CountDownTimer", "interval callback");

                            int time;

                            if (countUp) {
                                // The callback value is used as a count of seconds. Count-up from
                                // 30 with value 5 shows 00:35; a 90 s count-down with value 5
                                // shows 01:25.
                                time = millisecond + countUpStartTimeSecond;
                            } else {
                                time = autoCancelInSeconds - millisecond;
                            }

                            String minute = String.valueOf(time / 60) ;
                            String second = String.valueOf(time % 60);

                            if ( second.length() == 1 ) {
                                second = "0" + second;
                            }

                            if ( minute.length() == 1 ) {
                                minute = "0" + minute;
                            }

                            // Copies for use on the UI thread
                            final String asyncMinString = minute;
                            final String asyncSecString = second;
                            // Posted to the UI thread, since views may only be changed there.
                            currentActivty.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cancellablePdialog.countDownMin.setText(asyncMinString);
                                    cancellablePdialog.countDownSecond.setText(asyncSecString);
                                }
                            });
                        }

                        @Override
                        public void onTerminated() {
                            // When the timer ends, the popup closes.
                            dismiss();
                        }
                    });
                }
            }
        });
    }



    /**
     * Stops any timer, then hides the popup on the UI thread of the activity it was last shown on.
     * Does nothing more when nothing was shown or that activity is finishing or destroyed. The
     * instance and its views are kept for reuse.
     */
    public static void dismiss() {
        android.util.Log.d(TAG, "dismiss called");

        // Stop timer
        if (cancellablePdialog != null) {
            if (cancellablePdialog.countdownTimer != null) {
                cancellablePdialog.countdownTimer.cancel();
            }
        }

        // specify there are progress dialog existed
        if (cancellablePdialog != null && previousActivity != null) {

            // some check before trying to request dismiss action
            if (previousActivity.isFinishing() == true)
                return;

            if (Build.VERSION.SDK_INT >= 18) {
                if (previousActivity.isDestroyed() == true)
                    return;
            }

            if (cancellablePdialog.parkeasyProgressDialog != null) {
                previousActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the runnable because the state may change between
                        // posting and running.
                        if (cancellablePdialog.parkeasyProgressDialog != null &&
                                cancellablePdialog.parkeasyProgressDialog.isShowing() == true) {
                            // remove the pop up window
                            cancellablePdialog.parkeasyProgressDialog.dismiss();

                            // Animation on the disappear animation
                            Animation animation =
                                    AnimationUtils.loadAnimation(previousActivity, R.anim.fade_out_expand);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    }, 100);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            cancellablePdialog.popupLayout.startAnimation(animation);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns null while nothing is showing, so a caller never picks up a listener from a closed
     * popup.
     */
    public static View.OnClickListener getOnClickListenerDelegate() {
        if (isShowing() == false) {
            return null;
        } else
            return cancellablePdialog.listenerTracker;
    }

    /**
     * Returns 0 while nothing is showing, which matches the "no timer" value accepted by show.
     */
    public static int getAutoCancelTimer() {
        if (isShowing() == false) {
            return 0;
        }
        else
            return cancellablePdialog.autoCancelTracker;
    }

    public static boolean isCountUp() {
        if (isShowing() == false) {
            return false;
        }
        else
            return cancellablePdialog.isCountUp;
    }

    public static CharSequence getMessage() {
        if (isShowing() == false) {
            return null;
        }
        else
            return cancellablePdialog.message_textview.getText();
    }

    /**
     * Unlike the other getters, this does not check isShowing; the value stays -1 until a count-up
     * is shown.
     */
    public static int getCountUpCounter() {
        if (cancellablePdialog == null) {
            return -1;
        }
        return cancellablePdialog.countUpStartTimeTracker;
    }

    public static boolean isShowing() {
        return isShowing(null);
    }


    /**
     * Use to prevent re-display when the message is exactly the same
     *
     * @param showIfSameMessage checking is this p dialog if the message is the same then don't show
     * @return boolean for is this showing
     */
    public static boolean isShowing(String showIfSameMessage) {
        // With a null argument this is a plain visibility check. Otherwise it is true only when
        // showing with exactly that text, so callers can skip showing an identical message again.
        if (cancellablePdialog == null ||
                cancellablePdialog.parkeasyProgressDialog == null) {
            return false;
        }
        else {
            if (showIfSameMessage == null)
                return cancellablePdialog.parkeasyProgressDialog.isShowing();
            else {
                // If there is no message shown, return false
                if (cancellablePdialog.message_textview == null)
                    return false;
                else {
                    if (cancellablePdialog.message_textview.getText() == null)
                        return false;

                    if (cancellablePdialog.message_textview.getText().toString().equals(showIfSameMessage) &&
                            cancellablePdialog.parkeasyProgressDialog.isShowing()) {
                        return true;
                    }
                    return false;
                }
            }
        }
    }

    /**
     * Drops the instance without dismissing it; the next show builds a new one.
     */
    public static void releaseInstance() {
        if (cancellablePdialog != null && cancellablePdialog.countdownTimer != null) {
            cancellablePdialog.countdownTimer.cancel();
        }
        cancellablePdialog = null;
    }
}
