/*
 * Runs countdowns on a background Timer, calling back on every interval and once when the period
 * has elapsed. Each constructor records the timer in static shared state, either a list of unbound
 * timers or a map holding one timer per Activity, so killAllActiveTimers can cancel them in bulk.
 * A cancelled Timer cannot be scheduled again and ITimer swallows that error, so each countdown
 * needs a new CountdownTimer.
 */
package com.telvono.parkeasy_android.helpers;

import android.app.Activity;

import com.telvono.parkeasy_android.debug.Log;

import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CountdownTimer extends ITimer {
    private static final String TAG = "CountdownTimer";

    private CountdownCallback singleCallback;
    private int counter;
    private static List<CountdownTimer> _timers;
    /**
     * Static and created lazily in the constructor, so it is shared by all timers in the process.
     */
    private static ConcurrentMap<Activity , CountdownTimer> _activityBoundTimers;

    public CountdownTimer(){
        this(null);
    }

    /**
     * Each instance starts its own Timer thread at construction, because it extends
     * java.util.Timer.
     */
    public CountdownTimer(Activity boundedActivity){
        if (_timers == null){
            _timers = new CopyOnWriteArrayList<>();
        }
        if (_activityBoundTimers == null){
            _activityBoundTimers = new ConcurrentHashMap<>();
        }
        if (boundedActivity == null){
            _timers.add(this);
        }else{
            // Only one timer is kept per activity. A second timer for the same activity replaces
            // the entry and cancels the first.
            CountdownTimer previous = _activityBoundTimers.put(boundedActivity , this);
            if (previous != null){
                previous.cancel();
            }
        }

    }

    public interface CountdownCallback{
        void onInterval(int counter);
        void onTerminated();
    }

    /**
     * Callbacks run on the Timer thread, not the UI thread. With period 3000 and interval 1000,
     * ticks at 50, 1050 and 2050 ms call onInterval(1), (2) and (3); at 3050 ms 3*1000 is not
     * below 3000, so onTerminated runs and the timer cancels.
     */
    public void registerCallback(long countdownPeriodInMilli, final long intervalInMilli, CountdownCallback callback){

        Log.d(TAG, "count down period: " + countdownPeriodInMilli);
        // setup counter
        counter = 0;
        singleCallback = callback;
        if (countdownPeriodInMilli <= 0){

            // A zero or negative period ends at once on the caller's thread, and nothing is
            // scheduled.
            singleCallback.onTerminated();

        }else{

            scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    Log.d(TAG, "counter: " + counter);
                    // counter times the long interval is computed as a long, so the product does
                    // not overflow int.
                    if ((counter * intervalInMilli) < countdownPeriodInMilli){
                        // not ready yet
                        counter++;
                        singleCallback.onInterval(counter);
                    }else {
                        // time up
                        singleCallback.onTerminated();
                        // Cancelling the countdown ends its Timer thread and drops it from the
                        // unbound list.
                        CountdownTimer.this.cancel();
                    }
                }
            }, 50 , intervalInMilli);
        }

    }

    public void cancel(){
        super.cancel();
        if (_timers != null){
            _timers.remove(this);
        }

    }


    public int getCounter() {
        return counter;
    }

    public static void killAllActiveTimers(){

        if (_timers == null){
            return;
        }

        // The copy-on-write list iterates a snapshot, so cancel can remove entries during the
        // loop.
        for(CountdownTimer timer : _timers){
            timer.cancel();
        }


    }

    public static void killAllActiveTimers(Activity activity){

        if (_activityBoundTimers == null){
            return;
        }

        for(Map.Entry<Activity, CountdownTimer> entry : _activityBoundTimers.entrySet()){
            // Matches the activity by reference, not by equals; removing entries while iterating
            // is allowed for a ConcurrentHashMap.
            if (entry.getKey() == activity){
                entry.getValue().cancel();
                _activityBoundTimers.remove(entry.getKey());
            }
        }

    }
}
