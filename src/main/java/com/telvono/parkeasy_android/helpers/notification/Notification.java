/*
 * Static helper that posts the app's notifications on one channel. Ordinary push notifications are
 * keyed by a caller tag, and notifiedMessages maps each tag to the id it was first posted under. A
 * repeated tag therefore replaces its notification instead of adding a new one, and
 * NotificationDeleteReceiver drops the mapping when the user swipes it away. A separate ongoing
 * service notification uses a fixed id, cannot be cleared by the user, and may carry a listener
 * that removeServiceNotification calls while it is marked showing. All state is static and in
 * memory, so it resets with the process.
 */
package com.telvono.parkeasy_android.helpers.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;

import java.util.HashMap;
import java.util.Map;

public class Notification {
    private static final String TAG = "Notification";


    /**
     * Extra key under which the message text is attached to intents that open EntryActivity.
     */
    public static final String BAY_NUMBER_INTENT_KEY = "intent";
    /**
     * Maps a tag to its notification id. It is created on the first push. Entries are removed only
     * by NotificationDeleteReceiver, not by removeNotification.
     */
    public static Map<String, Integer> notifiedMessages;
    /**
     * Next id for an unseen tag. It starts at 0 and only grows, so new tags get 0, 1, 2 and so on.
     */
    private static int notificationCount; // for push notification id
    private static AsyncResult serviceNotificationRemovedListener;
    /**
     * Set to true when the service notification is posted and false when it is removed. The
     * listener fires only while this is true.
     */
    private static boolean serviceNotificationShowing;

    private static final int singleServiceNotificationId = -2;
    /**
     * Fixed id for the ongoing service notification. It is negative, so push ids counted up from 0
     * do not reach it.
     */
    private static final int monitoringServiceNotificationId = -1;

    private static final String CHANNEL_ID = "notify_parkeasy_user";
    /**
     * Uses the default tap and swipe behaviour.
     */
    public static synchronized  void pushNotification(Context context, String tag, String message){
        pushNotification(context, tag, message, null, null);
    }

    /**
     * Posts or replaces the notification for tag. Example: the first call with tag "A" gets id 0,
     * then tag "B" gets id 1, and a second call with "A" reposts on id 0. Being static and
     * synchronized, concurrent pushes cannot hand out the same counter value.
     */
    public static synchronized  void pushNotification(Context context, String tag, String message, Intent intent, Intent deleteIntent){
        Log.d(TAG, "push notification");
        if(context == null)
            return;

        if(notifiedMessages == null)
            notifiedMessages = new HashMap<>();

        if (context!=null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            /// create notifier on pending intent when notification is removed by swipe
            Intent deleteReceiverIntent = new Intent(context, NotificationDeleteReceiver.class);
            deleteReceiverIntent.putExtra("Notification", "message: "+message); // for debugging
            // The tag serves as the action so the receiver can match it. The action also keeps
            // each tag's PendingIntent distinct, because all of them use request code 0, and
            // intents that differ only in extras resolve to the same PendingIntent.
            deleteReceiverIntent.setAction(tag);
            PendingIntent onNotificationRemovedIntent = deleteIntent != null ?PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getBroadcast(context, 0, deleteReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            /// on pending intent when notification is tapped
            Intent mintent = new Intent(context, EntryActivity.class);
            mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mintent.putExtra(BAY_NUMBER_INTENT_KEY, message);
            // Default tap intents differ only in their extra, so they share one PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces its message with the latest call's.
            PendingIntent contentIntent = intent != null ? PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(context, 0, mintent, PendingIntent.FLAG_UPDATE_CURRENT); // if no content intent is provided via argument, redirect to main page
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID)
                    .setSmallIcon(R.drawable.p_logo_white)
                    .setColor(context.getResources().getColor(R.color.parkeasyNavBarblue))
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(onNotificationRemovedIntent) // invoked when user clear the message
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setSound(alarmSound);
            // Channels exist only from API 26. Creating an existing channel again does not reset
            // its importance.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID
                        ,
                        "ParkEasy"
                        ,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId(CHANNEL_ID);
            }

            // An unseen tag takes the current counter as its id before the counter advances.
            if(!notifiedMessages.containsKey(tag)){
                notifiedMessages.put(tag, notificationCount);
                Log.d(TAG, "notificationCount: " + notificationCount);
                notificationManager.notify(notificationCount, builder.build());
                notificationCount++;
            }
            else {
                // Notifying with an id that is already showing replaces that notification.
                int notificationId = notifiedMessages.get(tag);
                Log.d(TAG, "notificationId: " + notificationId);
                notificationManager.notify(notificationId, builder.build());
            }
        }
    }

    /**
     * Cancels the notification for tag if its id is known. The map entry is kept, so a later push
     * with the same tag reuses that id.
     */
    public static void removeNotification(Context context, String tag) {
        if(context == null)
            return;
        if(notifiedMessages != null){
            if(notifiedMessages.containsKey(tag)) {// key matches
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notifiedMessages.get(tag));
            }
        }
    }
    ///////////////////////////// push notification above/Service notification below /////////////////////////////////

    public static void pushServiceNotification(Context context, String message){
        // Stores null as the listener, which replaces any listener set by an earlier call.
        pushServiceNotification(context, message, null);
    }
    public static void pushServiceNotification(Context context, String message, AsyncResult<Void> serviceNotificationRemovedListener){
        if(context == null)
            return;

        // Like default push taps, a tap on the service notification opens EntryActivity with the
        // message as an extra.
        Intent intent = new Intent(context, EntryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Notification.BAY_NUMBER_INTENT_KEY, message);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "ParkEasy", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.p_logo_white) // for notification status bar
                .setColor(context.getResources().getColor(R.color.parkeasyNavBarblue))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message)) // for message display
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(message);
        android.app.Notification notification1 = builder.build();
        // FLAG_NO_CLEAR, without auto-cancel, keeps the notification through "clear all" and taps.
        // In this code it is taken down by removeServiceNotification.
        notification1.flags |= android.app.Notification.FLAG_NO_CLEAR;
        // The id is fixed, so posting again replaces the existing service notification.
        manager.notify(monitoringServiceNotificationId, notification1);
        serviceNotificationShowing = true;
        // The static field holds one listener, and each call overwrites it.
        Notification.serviceNotificationRemovedListener = serviceNotificationRemovedListener;
    }

    public static void removeServiceNotification(Context context){
        if(context == null)
            return;

        // The listener receives null and runs only while the notification is marked showing. A
        // second removal in a row therefore does not call it again.
        if(serviceNotificationRemovedListener != null){
            if(serviceNotificationShowing)
                serviceNotificationRemovedListener.onComplete(null);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling is done even when nothing is showing.
        notificationManager.cancel(monitoringServiceNotificationId);
        serviceNotificationShowing = false;
    }
}
