package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/**
 * Part of the Realtime Database stand-in (see FirebaseDatabase): a path in the in-memory tree.
 * setValue takes a String, number, Boolean, Map, List, entity (by its bean getters and public
 * fields) or ServerValue.TIMESTAMP; null removes the data. Its Task is already complete.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public static void goOnline() {
    }

    public static void goOffline() {
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, Tree.segments(path, pathString));
    }

    public Task<Void> setValue(Object value) {
        database.write(path, Tree.fromObject(value));
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    /**
     * Delivers the data as it is now, once; removeEventListener does not stop it.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(path, database.read(path));
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }

    /** Data here is always at hand. */
    public void keepSynced(boolean keepSynced) {
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    @Override
    public String toString() {
        return FirebaseDatabase.ROOT_URL + String.join("/", path);
    }
}
