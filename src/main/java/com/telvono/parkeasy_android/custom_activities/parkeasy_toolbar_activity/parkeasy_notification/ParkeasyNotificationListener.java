/*
 * Callbacks the notification manager broadcasts to show and hide the notification; isPassive is
 * true for push and false for pushPersistent.
 */
package com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification;

public interface ParkeasyNotificationListener {
    public void onNotificationPushed(String message, int backgroundColorRecId, long autoDismissDelayMillis, boolean isPassive);
    public void onNotificationRemoved();
}
