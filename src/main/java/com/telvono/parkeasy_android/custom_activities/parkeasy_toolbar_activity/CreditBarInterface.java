/*
 * Contract for a toolbar that can be shown or hidden and that reports taps on its sign-in and
 * credit areas.
 */
package com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity;

import android.view.View;

public interface CreditBarInterface {
    public void showCustomToolbar();
    public void hideCustomToolbar();
    void onToolbarSignInClicked(View v);
    void onToolbarCreditClicked(View v);
}
