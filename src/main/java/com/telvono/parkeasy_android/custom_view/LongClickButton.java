package com.telvono.parkeasy_android.custom_view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.helpers.MoreAccurateTimer;

/**
 * A press-and-hold button drawn in the given RelativeLayout. setLayout inflates its content, and a
 * pressed copy of that content (colours inverted) lies on the same spot. A press shows the pressed
 * copy; while held, the content comes back over it from the left, and a hold of duration ms is a
 * long click. A release within 500 ms is a click. setProgress(100) is the plain content.
 */
public class LongClickButton {

    private static final long TICK_MS = 20;
    private static final long CLICK_THRESHOLD_MS = 500;

    private static final float[] INVERT = {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0};

    protected Activity activity;
    protected RelativeLayout relativeLayout;
    protected OnLongClickListener _longClickListener;
    protected long duration;
    // ticks of TICK_MS since the press
    protected int counter;
    protected MoreAccurateTimer coundown_timer;
    protected AsyncResult<Long> longAsyncResult;

    private View contentView;
    private ImageView invertedView;
    private boolean pressed;
    private int progress = 100;
    private boolean longClicked;

    public interface OnLongClickListener {
        void onLongClicked();
        void onClicked();
    }

    public LongClickButton(Activity activity, RelativeLayout relativeLayout) {
        this.activity = activity;
        this.relativeLayout = relativeLayout;
    }

    /**
     * Replaces the button's content with the layout and returns the inflated content.
     */
    public View setLayout(int layoutRes) {
        relativeLayout.removeAllViews();
        contentView = LayoutInflater.from(activity).inflate(layoutRes, relativeLayout, false);
        if (contentView.getId() == View.NO_ID)
            contentView.setId(View.generateViewId());
        relativeLayout.addView(contentView);

        invertedView = new ImageView(activity);
        invertedView.setScaleType(ImageView.ScaleType.FIT_XY);
        invertedView.setColorFilter(new ColorMatrixColorFilter(INVERT));
        invertedView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_LEFT, contentView.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, contentView.getId());
        params.addRule(RelativeLayout.ALIGN_RIGHT, contentView.getId());
        params.addRule(RelativeLayout.ALIGN_BOTTOM, contentView.getId());
        relativeLayout.addView(invertedView, params);

        // The copy needs the content's size, so it is drawn again whenever that size changes.
        contentView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                drawInvertedView();
        });
        return contentView;
    }

    public void setOnLongClickListener(long timeMilli, OnLongClickListener longClickListener) {
        this._longClickListener = longClickListener;
        duration = timeMilli;
        relativeLayout.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                press();
            else if (event.getAction() == MotionEvent.ACTION_UP)
                release(true);
            else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                release(false);
            return true;
        });
    }

    /**
     * The callback gets the hold time of every press in ms: duration for a long click, the time
     * held for an earlier release.
     */
    public void monitorLongClickBehavior(AsyncResult<Long> longAsyncResult) {
        this.longAsyncResult = longAsyncResult;
    }

    /**
     * Draws the pressed copy again from the content as it is now, e.g. after its text changed.
     */
    public void refreshInvertedView() {
        drawInvertedView();
    }

    private void drawInvertedView() {
        if (contentView == null || contentView.getWidth() == 0 || contentView.getHeight() == 0)
            return;
        Bitmap copy = Bitmap.createBitmap(contentView.getWidth(), contentView.getHeight(), Bitmap.Config.ARGB_8888);
        contentView.draw(new Canvas(copy));
        invertedView.setImageBitmap(copy);
        setProgress(progress);
    }

    /**
     * 0 shows all of the pressed copy, 100 all of the content. Only a pressed button shows the
     * copy.
     */
    public void setProgress(int percent) {
        progress = Math.max(0, Math.min(100, percent));
        if (contentView == null)
            return;
        int width = contentView.getWidth();
        int height = contentView.getHeight();
        int split = width * progress / 100;
        contentView.setClipBounds(pressed ? new Rect(0, 0, split, height) : null);
        invertedView.setClipBounds(new Rect(split, 0, width, height));
    }

    protected void swapContent(boolean pressed) {
        this.pressed = pressed;
        if (invertedView != null)
            invertedView.setVisibility(pressed ? View.VISIBLE : View.INVISIBLE);
        setProgress(progress);
    }

    private void press() {
        if (coundown_timer != null)
            coundown_timer.cancel();
        counter = 0;
        longClicked = false;
        swapContent(true);
        setProgress(0);
        coundown_timer = new MoreAccurateTimer(duration, TICK_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                counter++;
                setProgress((int) (counter * TICK_MS * 100 / duration));
            }

            @Override
            public void onFinish() {
                longClicked = true;
                setProgress(100);
                if (_longClickListener != null)
                    _longClickListener.onLongClicked();
                if (longAsyncResult != null)
                    longAsyncResult.onComplete(duration);
            }
        };
        coundown_timer.start();
    }

    /**
     * A lifted finger (completed) can make a click; a cancelled touch never does.
     */
    private void release(boolean completed) {
        if (coundown_timer != null)
            coundown_timer.cancel();
        if (!longClicked) {
            long heldMs = counter * TICK_MS;
            if (completed && heldMs < CLICK_THRESHOLD_MS && _longClickListener != null)
                _longClickListener.onClicked();
            if (longAsyncResult != null)
                longAsyncResult.onComplete(heldMs);
        }
        counter = 0;
        swapContent(false);
        setProgress(100);
    }
}
