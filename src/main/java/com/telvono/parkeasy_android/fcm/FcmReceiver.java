/*
 * Callback interface through which raw Firebase remote messages are handed on.
 */
package com.telvono.parkeasy_android.fcm;

import com.google.firebase.messaging.RemoteMessage;

public interface FcmReceiver {
    void onMessageReceived(RemoteMessage remoteMessage);
}
