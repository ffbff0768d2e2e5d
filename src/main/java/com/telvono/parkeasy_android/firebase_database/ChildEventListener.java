package com.telvono.parkeasy_android.firebase_database;

import com.google.firebase.database.DatabaseError;

/**
 * This interface is to provide result for a user defined action when a firebase child is added, changed, removed, moved
 * or a database error occurs.
 */
public interface ChildEventListener<Entity> {
    /**
     * key is the child's Firebase key; entity is its value read as the branch's entity class.
     */
    void onChildAdded(String key, Entity entity);


    void onChildChanged(String key, Entity entity);

    void onChildRemoved(String key, Entity entity);

    void onChildMoved(String key, Entity entity);

    void onDatabaseError(DatabaseError error);
}
