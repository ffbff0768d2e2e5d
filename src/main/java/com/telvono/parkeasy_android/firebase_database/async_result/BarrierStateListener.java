/*
 * Adds one more callback to Firebase's ValueEventListener, onBarrierStateChange, which receives a
 * raw DataSnapshot.
 */
package com.telvono.parkeasy_android.firebase_database.async_result;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ValueEventListener;

public interface BarrierStateListener extends ValueEventListener {
    void onBarrierStateChange(DataSnapshot dataSnapshot);
}
