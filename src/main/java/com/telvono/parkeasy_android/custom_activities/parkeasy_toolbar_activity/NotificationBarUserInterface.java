package com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity;

import android.view.View;

//interface that will be used with the NotificationBar
public interface NotificationBarUserInterface {
    /**
     * Callbacks the notification bar invokes when its cancel control or body is tapped.
     */
    public void onNotificationCancelClicked();
    public void onNotificationClicked(View view);
}
