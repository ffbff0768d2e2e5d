/*
 * Callback delivering an operating flag together with a title and message.
 */
package com.telvono.parkeasy_android.firebase_database.async_result;

public interface OperationStateObserver {

    void onOperatingStateChange(boolean isOperating, String title, String message);
}
