package com.sinch.android.rtc;

/**
 * Stand-in for Sinch's PushPair, the payload of a push to an offline callee. The Sinch stand-in
 * sends no pushes, so none is ever made.
 */
public interface PushPair {
}
