/*
 * Receives the broadcast sent when a tagged push notification is swiped away. It removes that tag
 * from Notification.notifiedMessages, so the next push with the same tag gets a new id.
 */
package com.telvono.parkeasy_android.helpers.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

public class NotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("notificationremoved", "notification tag: "+ intent.getAction()); // for debugging
        if(Notification.notifiedMessages != null){
            // Entries are removed through the iterator, because removing from the map during
            // iteration would throw ConcurrentModificationException.
            Iterator<Map.Entry<String, Integer>> iterator = Notification.notifiedMessages.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, Integer> entry = iterator.next();
                // The action holds the tag that pushNotification set on its default delete intent.
                if(intent.getAction().equals(entry.getKey()))
                    iterator.remove(); // remove element while traversing
            }
        }
    }
}
