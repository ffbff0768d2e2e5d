/*
 * Base activity that tracks visibility and foreground flags through the lifecycle callbacks,
 * reports when the root layout first finishes a layout pass, and carries a
 * CancellableProgressDialog across a pause. onPause snapshots the dialog's message, cancel
 * listener, auto-cancel timer and, for count-up dialogs, its counter, together with the pause
 * time, and then dismisses it. onResume shows it again with both timers shifted by the whole
 * seconds spent away. onStart and onUserLeaveHint forward to ParkeasyApplication, which cancels or
 * starts its inactivity timer.
 */
package com.telvono.parkeasy_android.custom_activities;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

import com.telvono.parkeasy_android.custom_view.CancellableProgressDialog;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.helpers.WorldTime;

public class CustomActivity extends AppCompatActivity {
    private static final String TAG = "CustomActivity";

    /**
     * Set only by the first global layout pass after setContentView(int), so it stays false if
     * that overload is never called.
     */
    private boolean rootLayoutReady=false;
    boolean isVisible;
    boolean isForeground;

    ParkeasyPDialogInstance savePDialogInstance;
    CancellablePDialogInstance savedCancellablePDialogInstance;

    public CustomActivity(){
        isVisible = false;
        isForeground = false;
    }

    /**
     * Holds just the dialog message and is the base of the cancellable snapshot.
     */
    public class ParkeasyPDialogInstance{
        private CharSequence message;

        public ParkeasyPDialogInstance(CharSequence message){
            this.message = message;
        }

        public CharSequence getMessage() {
            return message;
        }
    }

    /**
     * Snapshot taken in onPause. Its getters recompute the timers from pauseTime when they are
     * read, so values read in onResume account for the time spent away.
     */
    public class CancellablePDialogInstance extends ParkeasyPDialogInstance {
        private View.OnClickListener cancelClickListener;
        private int autoCancel;
        private boolean countUp;
        private int startCounter;
        // the exact time when onPause happens
        private long pauseTime;

        /**
         * Count-down form: countUp stays false and startCounter keeps its default of 0.
         */
        private CancellablePDialogInstance(CharSequence message, View.OnClickListener cancelClickListener, int autoCancel, long pauseTime){
            super(message);
            countUp=false;
            this.cancelClickListener = cancelClickListener;
            this.autoCancel = autoCancel;
            this.pauseTime = pauseTime;
        }

        /**
         * Count-up form: remembers the counter value the dialog had reached at pause.
         */
        private CancellablePDialogInstance(CharSequence message, View.OnClickListener cancelClickListener, int autoCancel, long pauseTime, int startCounter){
            super(message);
            this.pauseTime = pauseTime;
            this.countUp = true;
            this.startCounter = startCounter;
            this.cancelClickListener = cancelClickListener;
            this.autoCancel = autoCancel;
        }

        public boolean isCountUp() {
            return countUp;
        }

        /**
         * An autoCancel of 0 means no auto-cancel and is returned unchanged. Otherwise the whole
         * seconds since the pause are subtracted: 30 with 12.7 s away gives 30 - 12 = 18, and a
         * long absence makes the result zero or negative.
         */
        public int getAutoCancel() {
            if(autoCancel==0){
                return autoCancel;
            }else{
                int timeElapsed = (int) Math.floor((WorldTime.currentTimeMillis() - pauseTime) / 1000L);
                return autoCancel-timeElapsed;
            }
        }

        public View.OnClickListener getCancelClickListener() {
            return cancelClickListener;
        }

        /**
         * Adds the whole seconds since the pause. For example, a counter of 40 paused for 5.9 s
         * resumes at 45.
         */
        public int getStartCounter() {
            int timeElapsed = (int) Math.floor((WorldTime.currentTimeMillis() - pauseTime) / 1000L);
            return startCounter+timeElapsed;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The content frame holds the inflated layout, so its first global layout means the views
        // have been measured and placed.
        final View mainMenuLayout = findViewById(android.R.id.content);
        mainMenuLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so onLayoutCreated runs once per
                // setContentView. The removeOnGlobalLayoutListener name exists only from Jelly
                // Bean, so older versions use the older name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mainMenuLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mainMenuLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                rootLayoutReady = true;
                onLayoutCreated();
            }
        });
    }

    /**
     * Hook for subclasses, called right after rootLayoutReady turns true. It does nothing here.
     */
    public void onLayoutCreated(){}

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        isVisible = true;

        // The dialog is dismissed here and replayed in onResume. Setting the snapshot to null when
        // no dialog shows keeps a stale one from coming back after a later pause.
        if(CancellableProgressDialog.isShowing()){
            if(CancellableProgressDialog.isCountUp()){
                Log.d(TAG, "save cancellable instance for counting up");
                savedCancellablePDialogInstance = new CancellablePDialogInstance(
                        CancellableProgressDialog.getMessage(),
                        CancellableProgressDialog.getOnClickListenerDelegate(),
                        CancellableProgressDialog.getAutoCancelTimer(),
                        WorldTime.currentTimeMillis(),
                        CancellableProgressDialog.getCountUpCounter()
                );
            }else{
                Log.d(TAG, "save cancellable instance for counting down");
                savedCancellablePDialogInstance = new CancellablePDialogInstance(
                        CancellableProgressDialog.getMessage(),
                        CancellableProgressDialog.getOnClickListenerDelegate(),
                        CancellableProgressDialog.getAutoCancelTimer(),
                        WorldTime.currentTimeMillis()
                );
            }
            CancellableProgressDialog.dismiss();
        }else{
            savedCancellablePDialogInstance = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        isVisible = true;
        if(savedCancellablePDialogInstance!=null){
            // Restored only if auto-cancel time remains or none was set; a remainder of zero or
            // less means it expired while away, and it stays dismissed.
            int remainingAutoCancel = savedCancellablePDialogInstance.getAutoCancel();
            if(remainingAutoCancel>0 || savedCancellablePDialogInstance.autoCancel==0){
                Log.d(TAG, "saved cancellable instance valid");
                CancellableProgressDialog.show(this,
                        savedCancellablePDialogInstance.getMessage(),
                        savedCancellablePDialogInstance.getCancelClickListener(),
                        remainingAutoCancel,
                        savedCancellablePDialogInstance.isCountUp(),
                        savedCancellablePDialogInstance.getStartCounter());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        isForeground = false;
        isVisible = false;
    }

    @Override
    protected void onStart() {
        // Each start tells the application the user is back, which cancels any pending inactivity
        // termination.
        super.onStart();
        ((ParkeasyApplication)getApplication()).onUserResume();
        Log.d(TAG, "onStart");
        isForeground = true;
        isVisible = true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onUserLeaveHint() {
        Log.v(TAG, "on user leave hint");
        // After the framework hint, the application is told, and it schedules a five-minute
        // foreground check.
        super.onUserLeaveHint();
        ((ParkeasyApplication)getApplication()).onUserLeaveHint();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the Home key; every key still goes to the default handling.
        if(keyCode == KeyEvent.KEYCODE_HOME){
            Log.v(TAG, "on user leave hint by home");
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean isRootLayoutReady() {
        return rootLayoutReady;
    }

    /**
     * Becomes true in onStart and onResume and false only in onStop. onPause clears isForeground
     * but leaves this flag true.
     */
    public boolean isVisible(){
        return this.isVisible;
    }

    public boolean isForeground(){
        return this.isForeground;
    }
}
