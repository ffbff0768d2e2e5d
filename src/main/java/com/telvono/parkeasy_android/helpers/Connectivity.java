/*
 * Reports whether the device has a usable network, either from the connectivity service's network
 * list or, in isOnline, by running a single ping.
 */
package com.telvono.parkeasy_android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;

public class Connectivity {

    private static final String TAG = "CONNECTIVITY";

    /**
     * Returns true if any network entry is in the CONNECTED state; a missing service or a null
     * list gives false.
     */
    public static boolean isNetworkAvailable(Context context){
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;

        if (connMgr != null) {
            Log.d(TAG, "connectivity found");
            NetworkInfo[] networkInfo = connMgr.getAllNetworkInfo();

            if (networkInfo != null) {
                Log.d(TAG, "# of connections: " + networkInfo.length);

                for (int i = 0; i < networkInfo.length; i++)
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED)
                        isAvailable = true;
            }

        }

        return isAvailable;
    }

    private static boolean isOnline(){
        Runtime runTime = Runtime.getRuntime();
        try {
            // Starts a one-packet ping to a fixed address and blocks in waitFor until it ends;
            // exit code 0 means a reply came back, and a failure to start or an interruption gives
            // false.
            Process ipProcess = runTime.exec("/system/bin/ping -c 1 8.8.8.8");
            int exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }
}
