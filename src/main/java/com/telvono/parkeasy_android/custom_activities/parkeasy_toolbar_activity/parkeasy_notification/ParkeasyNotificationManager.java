/*
 * Contract for the hub that callers use to show and hide the toolbar notification, obtained
 * through ParkeasyNotification.getManager(). push and pushPersistent forward the same message,
 * color and delay, but send isPassive as true and false respectively. dismiss(String) removes the
 * notification only when its text equals the last pushed message, while dismiss() removes it
 * unconditionally.
 */
package com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification;

import android.view.View;

public interface ParkeasyNotificationManager {

    //push notifications
    public void push(String message);

    public void push(String message, int backgroundColorResId);

    public void push(String message, int backgroundColorResId, long autoDismissDelayMillis);

    public void push(ParkeasyNotificationContent content);

    //push persistent notifications
    public void pushPersistent(String message);

    public void pushPersistent(String message, int backgroundColorResId);

    public void pushPersistent(String message, int backgroundColorResId, long autoDismissDelayMillis);

    //check on click
    public void onClick(View view);

    //dismiss when completed
    public void dismiss();

    public void dismiss(String message);

    //listener management
    public void addNotificationListener(ParkeasyNotificationListener listener);
    public void removeNotificationListener(ParkeasyNotificationListener listener);
    public void removeAllNotificationListener();

}
