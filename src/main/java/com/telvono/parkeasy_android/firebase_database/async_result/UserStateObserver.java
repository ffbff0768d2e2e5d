/*
 * Three callbacks: one receives a UserEntity, one takes no arguments, and one receives a
 * ParkeasyUserFirebaseConsole.FirebaseError.
 */
package com.telvono.parkeasy_android.firebase_database.async_result;

import com.telvono.parkeasy_android.firebase_database.ParkeasyUserFirebaseConsole;
import com.telvono.parkeasy_android.firebase_database.firebase_child_entity.UserEntity;

public interface UserStateObserver {

    void onConnected(UserEntity userEntity);

    void onDisconnected();

    void sessionTimeout(ParkeasyUserFirebaseConsole.FirebaseError firebaseError);

}
