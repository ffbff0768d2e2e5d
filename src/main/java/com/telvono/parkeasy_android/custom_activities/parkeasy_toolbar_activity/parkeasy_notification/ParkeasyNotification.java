/*
 * Keeps one process-wide notification state and passes it to registered listeners, which do the
 * actual showing and hiding. Every push overload ends in a broadcast of onNotificationPushed and
 * caches the message, so dismiss(String) and onClick can later tell whether it is still current. A
 * positive delay schedules a timer that broadcasts onNotificationRemoved. All public methods and
 * both timer tasks lock the instance, so listener callbacks never run alongside each other or
 * alongside changes to the list.
 */
package com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification;

import android.view.View;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.helpers.ITimer;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class ParkeasyNotification implements ParkeasyNotificationManager {

    private static final String TAG = "ParkeasyNotificationManager";

    //singleton instance
    private static ParkeasyNotification singletonInstance;

    //listeners for notification events such as push...
    private List<ParkeasyNotificationListener> _listeners = new ArrayList<>();

    //last message pushed into the notification
    private String lastMessage;

    //on click listener
    private View.OnClickListener notificationOnClickListener;

    //private constructor to make it a singleton
    private ParkeasyNotification() {
    }

    //get singleton instance
    public static ParkeasyNotificationManager getManager() {

        // The outer null check skips locking once the instance exists; the inner one stops two
        // threads that both passed the first check from each creating an instance.
        if (singletonInstance == null) {

            synchronized (ParkeasyNotification.class) {

                if (singletonInstance == null)
                    singletonInstance = new ParkeasyNotification();
            }
        }

        return singletonInstance;

    }

    //notify listeners that a notification is pushed
    @Override
    public synchronized void push(String message) {
        // Uses the default blue and a delay of -1, and any delay of zero or less schedules no
        // auto-dismiss timer.
        push(message, R.color.parkeasyBgblue);
    }

    @Override
    public synchronized void push(String message, int backgroundColorResId) {
        push(message, backgroundColorResId, -1);
    }

    @Override
    public synchronized void push(String message, int backgroundColorResId, long autoDismissDelayMillis) {
        push(message, backgroundColorResId, autoDismissDelayMillis, null);
    }

    @Override
    public synchronized void push(ParkeasyNotificationContent content) {
        push(content.getMessage(), content.getBackgroundColor(), content.getDismissDelay());
        // This must come after the call above, because the four-argument push resets the cached
        // click listener to null; in the reverse order, clicks on content would never be handled.
        this.notificationOnClickListener = content.getOnClickListener();
    }


    private synchronized void push(String message, int backgroundColorResId, long autoDismissDelayMillis, View.OnClickListener onClick) {

        Log.v(TAG, "push, message: " + message);

        //cache the last message
        lastMessage = message;

        //cache the on click listener
        notificationOnClickListener = onClick;

        if (_listeners != null) {
            for (ParkeasyNotificationListener listener : _listeners)
                listener.onNotificationPushed(message, backgroundColorResId, autoDismissDelayMillis, true);

            // The task does not compare messages, so it removes whatever is showing when it fires:
            // push("A", c, 3000) followed by push("B") at 1000 ms removes B at 3000 ms.
            if (autoDismissDelayMillis > 0)
                new ITimer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (ParkeasyNotification.this) {
                            for (ParkeasyNotificationListener listener : _listeners)
                                listener.onNotificationRemoved();
                        }
                    }
                }, autoDismissDelayMillis);
        }
    }

    //notify listeners that a persistent notification is pushed
    @Override
    public synchronized void pushPersistent(String message) {
        pushPersistent(message, R.color.parkeasyBgblue);
    }

    @Override
    public synchronized void pushPersistent(String message, int backgroundColorResId) {
        pushPersistent(message, backgroundColorResId, -1);
    }

    @Override
    public synchronized void pushPersistent(String message, int backgroundColorResId, long autoDismissDelayMillis) {
        // Unlike push, this leaves the cached click listener untouched, so a listener set by an
        // earlier content push still answers onClick and dismisses this message.
        lastMessage = message;
        if (_listeners != null) {
            for (ParkeasyNotificationListener listener : _listeners)
                listener.onNotificationPushed(message, backgroundColorResId, autoDismissDelayMillis, false);

            if (autoDismissDelayMillis > 0)
                new ITimer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (ParkeasyNotification.this) {
                            for (ParkeasyNotificationListener listener : _listeners)
                                listener.onNotificationRemoved();
                        }
                    }
                }, autoDismissDelayMillis);
        }
    }

    @Override
    public synchronized void onClick(View view) {

        // Without a cached listener a click does nothing, not even a dismiss; with one,
        // dismiss(lastMessage) always matches unless lastMessage is null, so removal follows the
        // callback.
        if (notificationOnClickListener != null) {
            notificationOnClickListener.onClick(view);
            dismiss(lastMessage);
        }
    }

    @Override
    public synchronized void dismiss() {

        Log.d(TAG, "dismiss");

        //notify listeners for request to dismiss the notification
        if (_listeners != null)
            for (ParkeasyNotificationListener listener : _listeners)
                listener.onNotificationRemoved();

    }

    //dismiss notification if criteria match
    @Override
    public synchronized void dismiss(String message) {
        if (lastMessage != null) {

            Log.d(TAG, "dismiss, last message: " + lastMessage);
            Log.d(TAG, "dismiss, target message: " + message);

            // lastMessage is never cleared, so repeating dismiss with the same text broadcasts
            // removal again, while text from an already replaced message does nothing.
            if (lastMessage.equals(message))
                dismiss();
        }
    }

    //add new notification listener
    @Override
    public synchronized void addNotificationListener(ParkeasyNotificationListener listener) {
        if (_listeners == null)
            _listeners = new ArrayList<>();
        // Duplicates are not checked, so a listener added twice gets each callback twice.
        _listeners.add(listener);
    }

    //remove listener
    @Override
    public synchronized void removeNotificationListener(ParkeasyNotificationListener listener) {
        if (_listeners != null) {
            // List.remove(Object) drops only the first matching entry, so one remove undoes one
            // add.
            if (_listeners.contains(listener))
                _listeners.remove(listener);
        }
    }

    //remove all listeners from notification
    @Override
    public synchronized void removeAllNotificationListener() {
        if (_listeners != null)
            _listeners.clear();
        _listeners = new ArrayList<>();
    }
}
