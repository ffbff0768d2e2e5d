/*
 * Keeps one static build mode, RELEASE unless reassigned, which isDebug, isRelease and isTest
 * compare against; isTest answers for STAGING.
 */
package com.telvono.parkeasy_android.debug;

public class Mode {

    public static MODE mode = MODE.RELEASE;

    public static boolean isDebug(){
        return mode == MODE.DEBUG;
    }

    public static boolean isRelease(){
        return mode == MODE.RELEASE;
    }

    public static boolean isTest(){return mode == MODE.STAGING;}

    private enum MODE {
        DEBUG,
        RELEASE,
        STAGING
    }
}
