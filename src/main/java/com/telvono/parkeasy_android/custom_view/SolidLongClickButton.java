/*
 * Turns a relative layout into a press-and-hold button. A touch-down starts a timer that ticks
 * every 20 ms and raises the progress, and holding for the full duration calls the long-click
 * listener and the async result. Releasing early reports a click if the hold lasted under 500 ms,
 * and reports the elapsed time if it ended before the duration. Setting the listener or refreshing
 * the inverted view runs a simulated press and release that animates without calling any listener.
 */
package com.telvono.parkeasy_android.custom_view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.telvono.parkeasy_android.helpers.MoreAccurateTimer;

public class SolidLongClickButton extends LongClickButton {
    /**
     * Consumes every touch event by returning true; a cancel stops the timer and restores the idle
     * look without calling any listener.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                touchDownEvent(false);
            }else if(event.getAction()==MotionEvent.ACTION_UP){
                touchUpEvent(false);
            }else if(event.getAction()==MotionEvent.ACTION_CANCEL){
                if (coundown_timer != null) {
                    coundown_timer.cancel();
                }
                counter = 0;
                setProgress(100);
                swapContent(false);
            }
            return true;
        }
    };
    public SolidLongClickButton(Activity activity, RelativeLayout relativeLayout) {
        super(activity, relativeLayout);

    }

    @Override
    public void setProgress(int i) {
        super.setProgress(i);
    }

    @Override
    public void setOnLongClickListener(long timemilli, OnLongClickListener longClickListener) {
        this._longClickListener = longClickListener;
        duration = timemilli;
        relativeLayout.setOnTouchListener(onTouchListener);
        // This runs a simulated press and a release 50 ms later with triggerOnly set, so onFinish
        // does nothing. The release also reports no click.
        touchDownEvent(true);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                touchUpEvent(true);
            }
        }, 50);

    }

    @Override
    public void refreshInvertedView() {
        super.refreshInvertedView();
        touchDownEvent(true);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                touchUpEvent(true);
            }
        }, 50);
    }

    private void touchDownEvent(boolean triggerOnly) {
        swapContent(true);
        counter = 0;
        // The timer runs 20 ms past the duration so the last tick can land. Progress is ticks
        // times 20 ms as a percent of the duration: with a 1000 ms duration, 25 ticks give
        // 25*20*100/1000 = 50.
        coundown_timer = new MoreAccurateTimer(duration+20, 20) {
            @Override
            public void onTick(long l) {
                counter++;
                int progress = (int) Math.ceil(counter * 20 * 100 / duration);
                setProgress(progress);
            }
            @Override
            public void onFinish() {
                if(triggerOnly){
                    return;
                }
                setProgress(100);
                if (_longClickListener != null) {
                    _longClickListener.onLongClicked();
                }
                if(longAsyncResult!=null) {
                    longAsyncResult.onComplete(duration);
                }
            }
        };
        coundown_timer.start();
    }

    private void touchUpEvent(boolean triggerOnly) {
        // Elapsed time is estimated from the tick count at 20 ms per tick, so 10 ticks mean 200
        // ms.
        long currentTimerResult = counter * 20;

        if ( currentTimerResult < 500) {

            if(!triggerOnly) {
                _longClickListener.onClicked();
                swapContent(false);
            }
        }
        counter = 0;
        setProgress(100);

        if (coundown_timer != null) {
            coundown_timer.cancel();
        }

        // A hold that reached the duration is reported by onFinish, so only shorter real releases
        // report their time here.
        if(longAsyncResult!=null && !triggerOnly && currentTimerResult < duration) {
            longAsyncResult.onComplete(currentTimerResult);
        }
    }
}
