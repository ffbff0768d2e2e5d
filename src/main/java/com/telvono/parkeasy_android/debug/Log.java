package com.telvono.parkeasy_android.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * @name Log
 * <p>A simple log class</p>
 *
 * <p>Usage:
 * <li>v/d/e: log for verbose/debug/error
 * <li>wtf: log unexpected states, also sent to Crashlytics
 * <li>sudo: private debugging (for developer)</p>
 *
 * <p>It is recommended reviewing the logcat when using Log.x
 * to prevent general logs used by library shown in logcat</p>
 */
public final class Log{

    /**
     * Verbose, debug and error output is dropped whenever the mode is RELEASE.
     */
    public static void d(String tag, String msg){
        if(! Mode.isRelease()) android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg){
        if(! Mode.isRelease()) android.util.Log.e(tag, msg);
    }

    public static void v(String tag, String msg){
        if(! Mode.isRelease()) android.util.Log.v(tag, msg);
    }

    /**
     * Goes to logcat only in DEBUG mode, but the message always goes to the Crashlytics log,
     * without the tag.
     */
    public static void wtf(String tag, String msg) {
        if(Mode.isDebug())
            android.util.Log.wtf(tag,"wtf! " + msg);

        FirebaseCrashlytics.getInstance().log(msg);
    }

    /**
     * Gated by the app's debuggable flag, not by Mode, so it prints in any debuggable build.
     */
    public static void sudo(Context context, String msg){
        if(isAppDebuggable(context))
            android.util.Log.v("SUDO",msg);
    }

    private static boolean isAppDebuggable(Context context) {
        return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }
}
