package com.google.firebase.database;

/**
 * Part of the Realtime Database stand-in (see FirebaseDatabase): hears the children of a path,
 * on the main thread; each existing child comes as added when the listener is added.
 * previousChildName is the key of the child before it in key order, or null. The stand-in never
 * reorders children, so onChildMoved is not called.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
