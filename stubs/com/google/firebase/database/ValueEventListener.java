package com.google.firebase.database;

/**
 * Part of the Realtime Database stand-in (see FirebaseDatabase): hears the data at a path, once
 * when added and again on each change, on the main thread.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
