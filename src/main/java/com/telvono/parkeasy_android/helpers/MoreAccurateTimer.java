package com.telvono.parkeasy_android.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * A countdown shaped like android.os.CountDownTimer, but its ticks are scheduled at a fixed rate
 * on a timer thread, so a slow tick does not push the later ones back. onTick and onFinish run on
 * the main thread, and none runs after cancel().
 */
public abstract class MoreAccurateTimer {

    private final long millisInFuture;
    private final long intervalMs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ITimer timer;
    // the run that may still call back; start replaces it and cancel clears it
    private volatile Object currentRun;

    public MoreAccurateTimer(long millisInFuture, long intervalMs) {
        this.millisInFuture = millisInFuture;
        this.intervalMs = intervalMs;
    }

    /**
     * Called every intervalMs with the time left; the first tick comes one interval after start.
     */
    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public synchronized MoreAccurateTimer start() {
        cancel();
        final Object run = new Object();
        final ITimer runTimer = new ITimer();
        currentRun = run;
        timer = runTimer;
        runTimer.scheduleAtFixedRate(new TimerTask() {
            private long elapsed = 0;

            @Override
            public void run() {
                elapsed += intervalMs;
                final long millisLeft = millisInFuture - elapsed;
                if (millisLeft <= 0) {
                    // also ends the timer thread
                    runTimer.cancel();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentRun != run)
                            return;
                        if (millisLeft > 0)
                            onTick(millisLeft);
                        else
                            onFinish();
                    }
                });
            }
        }, intervalMs, intervalMs);
        return this;
    }

    public synchronized void cancel() {
        currentRun = null;
        if (timer != null)
            timer.cancel();
    }
}
