/*
 * Contract for fragments that get page-level resume and pause callbacks and expose their host
 * activity.
 */
package com.telvono.parkeasy_android.fragments.wrapper;

import com.telvono.parkeasy_android.custom_activities.FragmentActivity;

public interface FragmentInterface {
    public void onFragmentResume();
    public void onFragmentPause();
    public FragmentActivity getContainerActivity();
}
