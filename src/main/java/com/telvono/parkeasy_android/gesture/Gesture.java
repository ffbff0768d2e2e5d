/*
 * Detects a quick series of taps on a View and reports it once the chosen count is reached.
 * MultiTapButton installs a touch listener that counts taps from press and release times.
 * DoubleTapButton and TripleTapButton fix the count at two and three and pass the event on to
 * their own listener types. The tap counter and timestamps are kept per button object.
 */
package com.telvono.parkeasy_android.gesture;

import android.view.MotionEvent;
import android.view.View;

public class Gesture {

    // private interface
    private interface MultiTapListener {
        void onMultiTapped(View view);
    }
    /**
     * The counter resets when a press starts more than 300 ms after the last release, or when a
     * press is held longer than 300 ms. Example for two taps: down at 0, up at 100 gives 1; down
     * at 250 (a 150 ms gap) keeps it, and up at 330 (an 80 ms hold) gives 2, fires the listener
     * and resets to 0.
     */
    private static class MultiTapButton {
        long touchDownTime = 0, touchUpTime = 0;
        private static final long DOUBLE_TAP_SENSITIVITY = 300;
        int tapCounter = 0;
        private int tapNumber;
        private View view;

        // constructor
        protected MultiTapButton(View view, int tapNumber) {
            this.view = view;
            this.tapNumber = tapNumber;
        }

        protected void setMultiTapListener(MultiTapListener multiTapListener) {
            // Replaces any touch listener already on the view, so only the last listener set on a
            // view is active.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (System.currentTimeMillis() - touchUpTime > DOUBLE_TAP_SENSITIVITY) {
                            //too slow
                            tapCounter = 0;
                        }
                        touchDownTime = System.currentTimeMillis();


                        // Returning true on a press claims the gesture, so the matching ACTION_UP
                        // reaches this listener; it also skips the count check below for press
                        // events.
                        return true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (System.currentTimeMillis() - touchDownTime > DOUBLE_TAP_SENSITIVITY) {
                            tapCounter = 0;
                        } else {
                            // within valid sensity period
                             tapCounter++;
                        }
                        touchUpTime = System.currentTimeMillis();
                    }


                    if (tapCounter == tapNumber) {
                        //  calls onMultiTapped()
                        multiTapListener.onMultiTapped(view);
                        tapCounter = 0;
                    }

                    // Returning false for other events lets the view's own onTouchEvent handle
                    // them as well, for example click handling.
                    return false;
                }
            });
        }
    }

    public static class DoubleTapButton extends MultiTapButton {
        private static final String TAG = "DoubleTapButton";
        public DoubleTapButton(View view){
            super(view , 2);
        }
        public void setDoubleTapListener(final DoubleTapListener doubleTapListener){
            setMultiTapListener(new MultiTapListener(){

                @Override
                public void onMultiTapped(View view) {
                    doubleTapListener.onDoubleTapped(view);
                }
            });
        }
    }
    public static class TripleTapButton extends MultiTapButton {
        private static final String TAG = "TripleTapButton";
        public TripleTapButton(View view){
            super(view , 3);
        }
        public void setTripleTapListener(final TripleTapListener tripleTapListener){
            setMultiTapListener(new MultiTapListener(){

                @Override
                public void onMultiTapped(View view) {
                    tripleTapListener.onTripleTapped(view);
                }
            });
        }
    }


    public interface DoubleTapListener {
        void onDoubleTapped(View view);
    }

    public interface TripleTapListener {
        void onTripleTapped(View view);
    }

}
