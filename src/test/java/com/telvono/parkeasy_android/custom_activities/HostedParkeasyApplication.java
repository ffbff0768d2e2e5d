package com.telvono.parkeasy_android.custom_activities;

/**
 * The app's Application as Robolectric hosts it: Robolectric calls onTerminate when each test ends,
 * where a device never does, and ParkeasyApplication.onTerminate ends the process, which would end
 * the test run. Terminations are counted instead.
 */
public class HostedParkeasyApplication extends ParkeasyApplication {
    public static int terminations;

    @Override
    public void onTerminate() {
        terminations++;
    }
}
