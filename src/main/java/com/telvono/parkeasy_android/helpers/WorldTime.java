/*
 * Keeps a process-wide clock correction obtained over SNTP. sync starts a GetWorldTime task that
 * queries the time in the background. On success it stores the gap between network time and the
 * device clock in the static offset and sets isSync. currentTimeMillis then adds that offset to
 * System.currentTimeMillis; until a sync succeeds it returns the device clock unchanged.
 */
package com.telvono.parkeasy_android.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.telvono.parkeasy_android.config.TimerConfig;

public class WorldTime {

    private static WorldTime self;

    /**
     * Set once a query succeeds and never reset, so a later failed sync keeps the earlier offset.
     */
    private static boolean isSync = false;
    private static long offset = 0;

    private NtpHandler handler;

    private WorldTime() {

    }

    /**
     * Each call replaces the stored handler, so only the most recent caller is notified, and only
     * on success.
     */
    public static void sync(NtpHandler handler) {
        if (self == null)
            self = new WorldTime();
        self.handler = handler;
        new GetWorldTime().execute();
    }

    /**
     * check if system time is synchronized
     * <b> if returns false, sync again </b>
     *
     * @return true, if success sync, else false
     */
    public static boolean isTimeSynchronized() {
        return isSync;
    }

    public static long currentTimeMillis() {
        if (isSync) {
            Log.d("SntpClient", "synced, world time: " + (System.currentTimeMillis() + offset) +
                    " , sytem time: " + System.currentTimeMillis());
            return (System.currentTimeMillis() + offset);
        }
        else {
            Log.d("SntpClient", "not synced: " + System.currentTimeMillis());
            return System.currentTimeMillis();
        }
    }

    /**
     * doInBackground runs the blocking query off the main thread, while onPreExecute and
     * onPostExecute run on the main thread, which is where the static fields are written.
     */
    private static class GetWorldTime extends AsyncTask<Void, Void, Void> {

        SntpClient client;
        boolean requestSuccess;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            client = new SntpClient();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // requestTime receives 15000, and its boolean result decides whether onPostExecute
            // applies anything.
            requestSuccess = client.requestTime(15000);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (requestSuccess) {
                Log.d("SntpClient", "ntp time: " + client.getNtpTime());
                Log.d("SntpClient", "local time: " + System.currentTimeMillis());

                // stamp out less than a minute difference
                long diff = client.getNtpTime() - System.currentTimeMillis();
                Log.d("SntpClient", "difference: " + diff);
                // Gaps smaller than TimerConfig.MINUTE are treated as no drift. If network time is
                // 3 * MINUTE ahead of the device, diff and offset are both 3 * MINUTE, and
                // currentTimeMillis returns device time plus that amount.
                if (Math.abs(diff) < TimerConfig.MINUTE)
                    offset = 0;
                else
                    offset = (diff);
                isSync = true;
                if (self.handler != null)
                    self.handler.onRequestSuccess(offset);

                Log.d("SntpClient", "offset: " + offset);
                Log.d("SntpClient", "current sntp timestamp: " + (System.currentTimeMillis() +
                        offset));
                Log.d("SntpClient", "current system timestamp: " + System.currentTimeMillis());
            }
            super.onPostExecute(aVoid);
        }
    }

    public interface NtpHandler {
        void onRequestSuccess(long offset);
    }
}
