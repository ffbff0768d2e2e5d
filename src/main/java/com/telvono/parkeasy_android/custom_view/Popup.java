/*
 * Builds and shows modal, full-screen popups with a title, a message, one or two buttons and
 * optionally an image, and lets a caller close one later by number. Each show method first checks
 * that the Activity is alive and returns -1 if not. It then takes the next number under a lock,
 * posts the view building to the Activity's UI thread and returns the number at once. The posted
 * block records the popup in a shared map under that number, and the popup's dismiss listener
 * removes it again. A button tap runs the caller's callback, plays a fade-out and closes the popup
 * 100 ms after the fade ends.
 */
package com.telvono.parkeasy_android.custom_view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.os.System;
import com.telvono.parkeasy_android.threading.ThreadingUtils;

import java.util.HashMap;
import java.util.Map;

public class Popup {

    /**
     * Ids start at 0 and go up by one for each request that passes the Activity checks, so they
     * stay apart from the -1 failure value.
     */
    private static int popupIdCounter = 0;
    /**
     * Created on the first insert. It holds only popups that were shown and not yet dismissed,
     * keyed by the id returned to the caller, and every access to it holds the Popup class lock.
     */
    private static Map<Integer, PopupWindow> allPopup;

    /**
     * Button callbacks; each method runs on the UI thread inside the button's click handler,
     * before the fade-out starts.
     */
    public interface ButtonClickListener1 {
        void onButtonClicked();
    }
    public interface ButtonClickListener2 {
        void onButton1Clicked();
        void onButton2Clicked();
    }

    public interface ButtonClickListener3 {
        void onButton1Clicked();
        void onButton2Clicked();
        void onButton3Clicked();
    }

    /**
     * Same as the overload below with no callback, so tapping the button only closes the popup.
     */
    public static int oneButtonPopup(final Activity activity, final CharSequence title, final CharSequence message, final CharSequence button) {
        return oneButtonPopup(activity, title, message, button, null);

    }


    /**
     * The isDestroyed check applies only from API 18 (JELLY_BEAN_MR2), where that method exists;
     * on older devices the finishing check alone decides. The id is returned before the posted
     * block has run, so it may not be in the map yet.
     */
    public static int oneButtonPopup(final Activity activity, final CharSequence title, final CharSequence message, final CharSequence button, final ButtonClickListener1 listener) {
        if (activity == null) {
            return -1;
        }

        if (activity.isFinishing()) {
            return -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity.isDestroyed()) {
            return -1;
        }
        // otherwise if the Activity is active, move on.

        final int popupId = nextPopupId();
        // If the caller is already on the UI thread this block runs at once; otherwise it is
        // queued and the method returns before the popup appears.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                System.hideKeyboard(activity);

                // inflate the layout of the popup window
                LayoutInflater layoutInflater =
                        (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.popup_one_button, null);
                final PopupWindow popup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                popup.setTouchable(true);
                popup.setFocusable(true);
                popup.setOutsideTouchable(false);

                popup.setContentView(popupView);
                // The popup is shown and recorded in the same UI-thread block that wires the
                // buttons, so no tap can dismiss it before insertPopupId has set the listener that
                // removes its entry.
                popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                // Stored under the id taken before the block was posted, so this key equals the
                // id returned below.
                insertPopupId(popupId, popup);

                final LinearLayout popup_layout = (LinearLayout) popupView.findViewById(R.id.popup_layout);
                // start the fade-in animation of the popup window
                popupView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in_shrink));

                // set text of the title and message
                TextView titleView = (TextView) popupView.findViewById(R.id.title);
                TextView messageView = (TextView) popupView.findViewById(R.id.message);

                titleView.setText(title);
                messageView.setText(message);

                // set button
                Button button1 = (Button) popupView.findViewById(R.id.button1);
                button1.setText(button);

                // The listener may be null in this method only. The callback runs before the
                // fade-out starts, and the button is disabled on the first tap so it runs once.
                button1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);

                        // run callback
                        if (listener != null) {
                            listener.onButtonClicked();
                        }

                        // animation
                        Animation fadeOutExpandAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out_expand);
                        // Only the inner popup_layout animates; the full-screen window stays in
                        // place until the delayed dismiss.
                        popup_layout.startAnimation(fadeOutExpandAnimation);

                        fadeOutExpandAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation a) {
                            }

                            public void onAnimationRepeat(Animation a) {
                            }

                            public void onAnimationEnd(Animation a) {

                                // dismiss shortly after the animation ends
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        popup.dismiss();
                                    }
                                }, 100);

                            }
                        });

                    }
                });
            }
        });

        return popupId;
    }

    /**
     * The int drawable id is boxed into the Integer parameter, so the image branch at the end of
     * twoButtonPopup always runs for this entry point.
     */
    public static int twoButtonPopupWithDrawableGraphic(final Activity activity, final CharSequence title, final CharSequence message, final int drawableResId, final CharSequence button1, final CharSequence button2, final ButtonClickListener2 listener) {
        return twoButtonPopup(activity, title, message, button1, button2, listener, R.layout.popup_solid_yes_two_button_with_graphic, drawableResId);
    }

    /**
     * The bitmap versions share the graphic layout with the drawable version, but they also fix
     * the panel height to 500 dp and set the image's scale type and background.
     */
    public static int twoButtonPopupWithBitmapGraphic(final Activity activity, final CharSequence title, final CharSequence message, final Bitmap bitmapImage, final CharSequence button1, final CharSequence button2, final ButtonClickListener2 listener) {
        return twoButtonPopupWithBitmapGraphic(activity, title, message, button1, button2, listener, R.layout.popup_solid_yes_two_button_with_graphic, bitmapImage);
    }

    /**
     * Reuses the two-button graphic layout and hides its second button.
     */
    public static int oneButtonPopupWithBitmapGraphic(final Activity activity, final CharSequence title, final CharSequence message, final Bitmap bitmapImage, final CharSequence button1, final ButtonClickListener1 listener) {
        return oneButtonPopupWithBitmapGraphic(activity, title, message, button1, listener, R.layout.popup_solid_yes_two_button_with_graphic, bitmapImage);
    }

    /**
     * Uses the plain two-button layout and passes null for the image, so no image view is looked
     * up.
     */
    public static int twoButtonPopup(final Activity activity, final CharSequence title, final CharSequence message, final CharSequence button1, final CharSequence button2, final ButtonClickListener2 listener) {
        return twoButtonPopup(activity, title, message, button1, button2, listener, R.layout.popup_two_button, null);
    }

    /**
     * listener is called without a null check in both click handlers, so it must be non-null.
     * layout must contain popup_layout, title, message, button1 and button2, and also image when
     * drawableResId is given.
     */
    private static int twoButtonPopup(final Activity activity, final CharSequence title, final CharSequence message, final CharSequence button1, final CharSequence button2, final ButtonClickListener2 listener, final int layout, final Integer drawableResId) {
        if (activity == null) {
            return -1;
        }

        if (activity.isFinishing()) {
            return -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity.isDestroyed()) {
            return -1;
        }
        // otherwise if the Activity is active, move on.

        final int popupId = nextPopupId();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                System.hideKeyboard(activity);

                // inflate the layout of the popup window
                LayoutInflater layoutInflater =
                        (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(layout, null);
                final PopupWindow popup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                popup.setTouchable(true);
                popup.setFocusable(true);
                popup.setOutsideTouchable(false);

                popup.setContentView(popupView);
                popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                insertPopupId(popupId, popup);

                final LinearLayout popup_layout = (LinearLayout) popupView.findViewById(R.id.popup_layout);

                // start the fade-in animation of the popup window
                popupView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in_shrink));

                // set text of the title and message
                TextView titleView = (TextView) popupView.findViewById(R.id.title);
                TextView messageView = (TextView) popupView.findViewById(R.id.message);

                titleView.setText(title);
                messageView.setText(message);

                // set button
                Button button1View = (Button) popupView.findViewById(R.id.button1);
                button1View.setText(button1);

                button1View.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Disabled first, so a quick second tap during the fade cannot call the
                        // listener again.
                        v.setEnabled(false);
                        // run callback
                        listener.onButton1Clicked();

                        // animation
                        Animation fadeOutExpandAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out_expand);
                        popup_layout.startAnimation(fadeOutExpandAnimation);

                        fadeOutExpandAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation a) {
                            }

                            public void onAnimationRepeat(Animation a) {
                            }

                            public void onAnimationEnd(Animation a) {

                                // dismiss shortly after the animation ends
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        popup.dismiss();
                                    }
                                }, 100);

                            }
                        });

                    }
                });

                Button button2View = (Button) popupView.findViewById(R.id.button2);
                button2View.setText(button2);

                button2View.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each button disables only itself, so while button1's fade runs, button2
                        // can still be tapped and start its own callback and fade.
                        v.setEnabled(false);
                        // run callback
                        listener.onButton2Clicked();

                        // animation
                        Animation fadeOutExpandAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out_expand);
                        popup_layout.startAnimation(fadeOutExpandAnimation);

                        fadeOutExpandAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation a) {
                            }

                            public void onAnimationRepeat(Animation a) {
                            }

                            public void onAnimationEnd(Animation a) {

                                // dismiss shortly after the animation ends
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        popup.dismiss();
                                    }
                                }, 100);

                            }
                        });

                    }

                });

                // set image
                if (drawableResId != null) {
                    ImageView imageView = (ImageView) popupView.findViewById(R.id.image);
                    imageView.setImageResource(drawableResId);
                }

            }
        });

        return popupId;

    }

    /**
     * Follows the same flow as twoButtonPopup but takes a Bitmap, and changes the panel height,
     * the message gravity and the image framing for it.
     */
    private static int twoButtonPopupWithBitmapGraphic(final Activity activity, final CharSequence title, final CharSequence message, final CharSequence button1, final CharSequence button2, final ButtonClickListener2 listener, final int layout, final Bitmap bitmapImage) {
        if (activity == null) {
            return -1;
        }

        if (activity.isFinishing()) {
            return -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity.isDestroyed()) {
            return -1;
        }
        // otherwise if the Activity is active, move on.

        final int popupId = nextPopupId();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                System.hideKeyboard(activity);

                // inflate the layout of the popup window
                LayoutInflater layoutInflater =
                        (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(layout, null);
                final PopupWindow popup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                popup.setTouchable(true);
                popup.setFocusable(true);
                popup.setOutsideTouchable(false);

                popup.setContentView(popupView);
                popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                insertPopupId(popupId, popup);

                final LinearLayout popup_layout = (LinearLayout) popupView.findViewById(R.id.popup_layout);

                // set the height of the popup to 500 dp
                LayoutParams popupLayoutParams = popup_layout.getLayoutParams();
                // At density 2.0 this is 1000 px and at 1.5 it is 750 px; the cast drops any
                // fraction, so density 2.625 gives 1312 px rather than 1312.5.
                popupLayoutParams.height = (int) (500.0f * activity.getResources().getDisplayMetrics().density);

                // start the fade-in animation of the popup window
                popupView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in_shrink));

                // set text of the title and message
                TextView titleView = (TextView) popupView.findViewById(R.id.title);
                TextView messageView = (TextView) popupView.findViewById(R.id.message);

                titleView.setText(title);
                messageView.setText(message);
                // The message is left-aligned here, while the plain layouts keep the gravity set
                // in the layout file.
                messageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                // set button
                Button button1View = (Button) popupView.findViewById(R.id.button1);
                button1View.setText(button1);

                button1View.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        // run callback
                        listener.onButton1Clicked();

                        // animation
                        Animation fadeOutExpandAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out_expand);
                        popup_layout.startAnimation(fadeOutExpandAnimation);

                        fadeOutExpandAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation a) {
                            }

                            public void onAnimationRepeat(Animation a) {
                            }

                            public void onAnimationEnd(Animation a) {

                                // dismiss shortly after the animation ends
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        popup.dismiss();
                                    }
                                }, 100);

                            }
                        });

                    }
                });

                Button button2View = (Button) popupView.findViewById(R.id.button2);
                button2View.setText(button2);

                button2View.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        // run callback
                        listener.onButton2Clicked();

                        // animation
                        Animation fadeOutExpandAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out_expand);
                        popup_layout.startAnimation(fadeOutExpandAnimation);

                        fadeOutExpandAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation a) {
                            }

                            public void onAnimationRepeat(Animation a) {
                            }

                            public void onAnimationEnd(Animation a) {

                                // dismiss shortly after the animation ends
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        popup.dismiss();
                                    }
                                }, 100);

                            }
                        });

                    }

                });

                // set image
                if (bitmapImage != null) {
                    ImageView imageView = (ImageView) popupView.findViewById(R.id.image);

                    imageView.setImageBitmap(bitmapImage);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    LinearLayout imageViewLayout = (LinearLayout) popupView.findViewById(R.id.imageViewLayout);
                    imageViewLayout.setBackgroundResource(R.drawable.gray_box_inverse);

                }

            }
        });

        return popupId;

    }

    /**
     * The one-button counterpart, with the same guards and id handling; listener must be non-null
     * because it is called unchecked.
     */
    private static int oneButtonPopupWithBitmapGraphic(final Activity activity, final CharSequence title, final CharSequence message, final CharSequence button1, final ButtonClickListener1 listener, final int layout, final Bitmap bitmapImage) {
        if (activity == null) {
            return -1;
        }

        if (activity.isFinishing()) {
            return -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity.isDestroyed()) {
            return -1;
        }
        // otherwise if the Activity is active, move on.

        final int popupId = nextPopupId();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                System.hideKeyboard(activity);

                // inflate the layout of the popup window
                LayoutInflater layoutInflater =
                        (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(layout, null);
                final PopupWindow popup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                popup.setTouchable(true);
                popup.setFocusable(true);
                popup.setOutsideTouchable(false);

                popup.setContentView(popupView);
                popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                insertPopupId(popupId, popup);

                final LinearLayout popup_layout = (LinearLayout) popupView.findViewById(R.id.popup_layout);

                // set the height of the popup to 500 dp
                LayoutParams popupLayoutParams = popup_layout.getLayoutParams();
                popupLayoutParams.height = (int) (500.0f * activity.getResources().getDisplayMetrics().density);

                // start the fade-in animation of the popup window
                popupView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in_shrink));

                // set text of the title and message
                TextView titleView = (TextView) popupView.findViewById(R.id.title);
                TextView messageView = (TextView) popupView.findViewById(R.id.message);

                titleView.setText(title);
                messageView.setText(message);
                // Here the message fills the width instead of being left-aligned as in the
                // two-button bitmap version.
                messageView.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL);

                // set button
                Button button1View = (Button) popupView.findViewById(R.id.button1);
                button1View.setText(button1);

                button1View.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        // run callback
                        listener.onButtonClicked();

                        // animation
                        Animation fadeOutExpandAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out_expand);
                        popup_layout.startAnimation(fadeOutExpandAnimation);

                        fadeOutExpandAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation a) {
                            }

                            public void onAnimationRepeat(Animation a) {
                            }

                            public void onAnimationEnd(Animation a) {

                                // dismiss shortly after the animation ends
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        popup.dismiss();
                                    }
                                }, 100);

                            }
                        });

                    }

                });

                // hide the second button as we are only going to show one
                Button button2View = (Button) popupView.findViewById(R.id.button2);
                button2View.setVisibility(View.INVISIBLE);
                // also, set the height of it to only 8 dp
                LayoutParams button2ViewLayoutParams = button2View.getLayoutParams();
                // INVISIBLE still reserves the button's space, so this shrinks the gap it leaves;
                // at density 2.0 the gap is 16 px.
                button2ViewLayoutParams.height = (int) (8.0f * activity.getResources().getDisplayMetrics().density);

                // set image
                if (bitmapImage != null) {
                    ImageView imageView = (ImageView) popupView.findViewById(R.id.image);

                    imageView.setImageBitmap(bitmapImage);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    LinearLayout imageViewLayout = (LinearLayout) popupView.findViewById(R.id.imageViewLayout);
                    imageViewLayout.setBackgroundResource(R.drawable.gray_box_inverse);

                }

            }
        });

        return popupId;

    }

    /**
     * Inflates on the caller's thread with no Activity checks. The result is neither shown nor put
     * in the map, so dismissPopup cannot close it; the caller uses the helper's own show and
     * dismiss methods.
     */
    public static PopupWindowHelper customPopup(final Activity activity, final int layout) {

        // inflate the layout of the popup window
        LayoutInflater layoutInflater =
                (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(layout, null);
        PopupWindowHelper popup = new PopupWindowHelper(popupView);

        return popup;

    }

    /**
     * Synchronized so two threads never get the same id; the value is read before the increment,
     * so the first id is 0.
     */
    private static synchronized int nextPopupId() {
        return popupIdCounter++;
    }

    /**
     * Called from the posted blocks on the UI thread. The dismiss listener takes the class lock
     * itself because it runs later, outside this method, and it replaces any dismiss listener
     * already set on the popup.
     */
    private static synchronized void insertPopupId(int popupId, PopupWindow popup) {
        if (allPopup == null) {
            allPopup = new HashMap<Integer, PopupWindow>();
        }

        allPopup.put(popupId, popup);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                synchronized (Popup.class) {
                    // popupId is the captured parameter, so each popup removes only its own entry.
                    allPopup.remove(popupId);
                }
            }
        });
    }

    /**
     * Unknown ids, including -1, are ignored. The entry is removed from the map when the popup is
     * dismissed.
     */
    public static synchronized void dismissPopup(final int popupId) {
        if(allPopup == null) {
            return;
        }

        // An id whose posted building block has not run yet also has no entry, so calling this
        // right after a show method can do nothing.
        if (allPopup.containsKey(popupId)) {
            PopupWindow popup = allPopup.get(popupId);
            // The lookup happens under the lock and the dismiss is handed to ThreadingUtils; the
            // entry is removed only when the dismiss listener fires, not here.
            new ThreadingUtils(){
                @Override
                public void codeBlock() {
                    popup.dismiss();
                }
            }.runOnUiThread();

        }
    }
}
