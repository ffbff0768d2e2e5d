/*
 * Wraps java.util.Timer so scheduling and cancelling print exceptions instead of throwing them.
 */
package com.telvono.parkeasy_android.helpers;

import java.util.Timer;
import java.util.TimerTask;

public class ITimer extends Timer {

    @Override
    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        // Catches any RuntimeException, such as scheduling on a cancelled timer or a non-positive
        // period, so the call returns with nothing scheduled; the next method does the same.
        try{
            super.scheduleAtFixedRate(task, delay, period);
        }catch (RuntimeException e){
            e.printStackTrace();
        }
    }

    @Override
    public void schedule(TimerTask task, long _delay, long _period) {
        try{
            super.schedule(task, _delay, _period);
        }catch (RuntimeException e){
            e.printStackTrace();
        }
    }

    @Override
    public void schedule(TimerTask task, long _delay) {
        // Only IllegalStateException is caught here, so a negative delay or a null task still
        // throws.
        try{
            super.schedule(task, _delay);
        }catch (IllegalStateException e){
            e.printStackTrace();
        }

    }

    @Override
    public void cancel() {
        try{
            super.cancel();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }

    }
}
