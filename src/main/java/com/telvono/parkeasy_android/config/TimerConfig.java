/*
 * Timer durations in milliseconds, each chosen by Mode.isDebug(). Debug builds use shorter waits
 * for most of them, and several return the same value in both modes.
 */
package com.telvono.parkeasy_android.config;

import com.telvono.parkeasy_android.debug.Mode;

public class TimerConfig {

    public static final long SECOND = 1000;
    /**
     * Derived from SECOND: 60 × 1000 = 60000 ms, and HOUR is 60 × 60000 = 3600000 ms.
     */
    public static final long MINUTE = 60000;
    public static final long HOUR = 3600000;

    /**
     * Returns 20 × 1000 = 20000 ms in both modes, half of the 40-second hard limit below.
     */
    public static long parkerAutoRejectSoftLimit(){
        if(Mode.isDebug()){
            return 20*SECOND;
        }else{
            return 20*SECOND;
        }
    }
    public static long parkerAutoRejectHardLimit(){
        if(Mode.isDebug()){
            return 40*SECOND;
        }else {
            return 40*SECOND;
        }
    }
    public static long leaverAutoRejectLimit(){
        if(Mode.isDebug()){
            return 60*SECOND;
        }else {
            return 60*SECOND;
        }
    }

    /**
     * The release value is 5 × 60000 = 300000 ms, while parkerFindingLeaverTimeout is twice that
     * at 10 minutes; the leaver pair has the two lengths the other way round.
     */
    public static long parkerFindingLeaver(){
        if(Mode.isDebug()){
            return 60*SECOND;
        }else {
            return 5*MINUTE;
        }
    }

    public static long leaverWaitingParker(){
        if(Mode.isDebug()){
            return 60*SECOND;
        }else {
            return 10*MINUTE;
        }
    }

    public static long parkerFindingLeaverTimeout(){
        if(Mode.isDebug()){
            return 60*SECOND;
        }else {
            return 10*MINUTE;
        }
    }

    public static long leaverWaitingParkerTimeout(){
        if(Mode.isDebug()){
            return 60*SECOND;
        }else {
            return 5*MINUTE;
        }
    }


    public static long autoDismissAwaitingAckTimer(){
        if(Mode.isDebug()){
            return 20*SECOND;
        }else {
            return 2*MINUTE;
        }
    }
    public static long parkerRequestMatchStatusTimer(){
        if(Mode.isDebug()){
            return 60*SECOND;
        }else {
            return 60*SECOND;
        }
    }

    /**
     * This is the longest timer here: 15 × 60000 = 900000 ms in release and 120000 ms in debug.
     */
    public static long leaverRequestMatchOutcomeTimer(){
        if(Mode.isDebug()){
            return 2*MINUTE;
        }else
            return 15*MINUTE;
    }
}
