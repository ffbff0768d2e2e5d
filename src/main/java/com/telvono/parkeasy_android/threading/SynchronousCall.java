/*
 * Runs work on a private thread pool and lets the caller block until a result arrives, in two
 * separate modes. execute submits the Callable set by callable() and waits on its Future, with the
 * optional millisecond limit from timeout(). get instead spins until other code passes a value to
 * complete, which stores it in the shared SynchronousCallable. The setters return this, so
 * configuration is chained before execute or get. Interrupts, task failures and timeouts all come
 * back as null, so callers cannot tell a null result from an error.
 */
package com.telvono.parkeasy_android.threading;

import android.os.AsyncTask;

import com.telvono.parkeasy_android.debug.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SynchronousCall<ResultType> {
    private ThreadPoolExecutor threadPoolExecutor;
    private Future<ResultType> future;
    private Callable<ResultType> callable;
    private long timeoutInMilli = 0;
    private SynchronousCallable<ResultType> synchronousCallable;

    public SynchronousCall() {
        this(1);
    }

    public SynchronousCall(int nThreads) {
        // newFixedThreadPool hands back a ThreadPoolExecutor, hence the cast; letting core threads
        // time out after 60 s lets an idle pool drop to zero threads.
        threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(nThreads);
        threadPoolExecutor.setKeepAliveTime(60, TimeUnit.SECONDS);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        // Default holder used by get and complete until codeBlock replaces it.
        synchronousCallable = new SynchronousCallable<>();
    }

    public SynchronousCall callable(Callable<ResultType> callable) {
        this.callable = callable;
        return this;
    }

    public SynchronousCall codeBlock(SynchronousCallable<ResultType> synchronousCallable) {
        this.synchronousCallable = synchronousCallable;
        return this;
    }

    public SynchronousCall numberOfThread(int nThreads) {
        // Shutdown lets already submitted tasks finish, so an earlier Future can still complete
        // after the swap.
        threadPoolExecutor.shutdown();
        threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(nThreads);
        threadPoolExecutor.setKeepAliveTime(60, TimeUnit.SECONDS);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return this;
    }

    /**
     * timeout in milliseconds, 0 waits without limit
     */
    public SynchronousCall timeout(long timeout) {
        timeoutInMilli = timeout;
        return this;
    }

    /**
     * Remaining budget for SleepUntilBreakLoop, cut by 100 ms each round.
     */
    long timeLeft;

    public ResultType execute() {
        if (null == callable) {
            throw new RuntimeException("No callable setup");
        }
        future = threadPoolExecutor.submit(callable);
        try {
            // Blocks the calling thread; 0 means no limit.
            return timeoutInMilli == 0 ? future.get() : future.get(timeoutInMilli, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (Throwable t) {

        }
        return null;
    }

    /**
     * Busy-waits on the volatile result, logging each pass. complete(null) never ends the wait,
     * and with a limit, null returns once it elapses.
     */
    public ResultType get() {
        if (synchronousCallable != null) {
            // Resolves to java.lang.System, since the app's class of that name lives in another
            // package and is not imported.
            long time = System.currentTimeMillis();
            if (timeoutInMilli == 0) {
                while (synchronousCallable.getResult() == null) {
                    Log.d("SynchronousCall", "" + synchronousCallable.getResult());

                }
            } else {
                // With timeout(500), looping stops 500 ms after entry even without a result.
                while (synchronousCallable.getResult() == null && System.currentTimeMillis() - time < timeoutInMilli) {
                    Log.d("SynchronousCall", "" + synchronousCallable.getResult());

                }
            }
            return synchronousCallable.getResult();
        }
        return null;
    }

    public void complete(ResultType result) {
        synchronousCallable.complete(result);
    }

    /**
     * Re-arms every 100 ms while no result exists: 300 sets timeLeft 200, then 100, then 0,
     * running three rounds before stopping.
     */
    private void sleepUntilBreakLoop(long timeout) {
        if (timeout > 0) {
            timeLeft = timeout - 100;
            new SleepUntilBreakLoop().execute();
        }
    }

    /**
     * doInBackground sleeps off the main thread, and onPostExecute checks the result back on the
     * main thread.
     */
    private class SleepUntilBreakLoop extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Throwable t) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (synchronousCallable.getResult() == null) {
                sleepUntilBreakLoop(timeLeft);
            }
        }
    }
}
