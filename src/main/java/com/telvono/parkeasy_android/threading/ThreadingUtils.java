/*
 * Subclasses supply codeBlock, which a main-looper Handler runs on the main thread, either queued
 * right away or after a delay.
 */
package com.telvono.parkeasy_android.threading;

import android.os.Handler;
import android.os.Looper;

public abstract class ThreadingUtils {

    public abstract void codeBlock();

    public void runOnUiThread() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                codeBlock();
            }
        });
    }

    /**
     * time is in milliseconds; the block runs no earlier than that.
     */
    public void runOnUiThreadWithDelay(long time) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                codeBlock();
            }
        }, time);
    }
}
