package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), whose server
 * can't be reached here. It keeps one in-memory tree per process: every reference, from the app
 * or from the backend replacement in the same process, reads and writes that tree. A write
 * changes it at once; value and child listeners on or above or below the written path hear of
 * the change, and each hears the current data once when added. Like the real client, callbacks
 * come on the Android main thread. Nothing goes offline, so goOnline/goOffline do nothing.
 */
public class FirebaseDatabase {
    /** The database hosts the app names; both are this one root. */
    private static final List<String> HOSTS = Arrays.asList("carpark-db.example", "realtime-db.example");
    static final String ROOT_URL = "https://" + HOSTS.get(0) + "/";

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Tree.segments(Collections.<String>emptyList(), path));
    }

    /**
     * Takes "https://host/a/b"; the host must be one of the app's database hosts.
     */
    public DatabaseReference getReferenceFromUrl(String url) {
        String rest = url.substring(url.indexOf("://") + 3);
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        if (!HOSTS.contains(host)) {
            throw new IllegalArgumentException("Invalid URL (" + url + ") passed to getReferenceFromUrl(): "
                    + "its host does not match the database");
        }
        return getReference(slash < 0 ? "" : rest.substring(slash));
    }

    public void goOnline() {
    }

    public void goOffline() {
    }

    synchronized Object read(List<String> path) {
        return Tree.get(root, path);
    }

    void write(List<String> path, Object value) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            Object before = root;
            root = Tree.set(root, path, 0, value);
            for (Registration registration : registrations) {
                if (Tree.overlaps(path, registration.path)) {
                    registration.changes(Tree.get(before, registration.path), Tree.get(root, registration.path), events);
                }
            }
        }
        for (Runnable event : events) {
            post(event);
        }
    }

    void addListener(List<String> path, Object listener) {
        Registration registration = new Registration(path, listener);
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            registrations.add(registration);
            registration.changes(null, Tree.get(root, path), events);
            if (listener instanceof ValueEventListener && events.isEmpty()) {
                // A value listener hears once even where nothing is stored.
                events.add(registration.whileRegistered(() -> ((ValueEventListener) listener).onDataChange(new DataSnapshot(path, null))));
            }
        }
        for (Runnable event : events) {
            post(event);
        }
    }

    synchronized void removeListener(List<String> path, Object listener) {
        registrations.removeIf(registration -> registration.listener == listener && registration.path.equals(path));
    }

    static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** One listener added at one path; events posted for it are dropped once it is removed. */
    private class Registration {
        final List<String> path;
        final Object listener;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }

        Runnable whileRegistered(Runnable event) {
            return () -> {
                boolean registered;
                synchronized (FirebaseDatabase.this) {
                    registered = registrations.contains(this);
                }
                if (registered) {
                    event.run();
                }
            };
        }

        /** Adds to events what this listener hears when its data goes from before to after. */
        void changes(Object before, Object after, List<Runnable> events) {
            if (Objects.equals(before, after)) {
                return;
            }
            if (listener instanceof ValueEventListener) {
                DataSnapshot snapshot = new DataSnapshot(path, after);
                events.add(whileRegistered(() -> ((ValueEventListener) listener).onDataChange(snapshot)));
                return;
            }
            ChildEventListener childListener = (ChildEventListener) listener;
            Map<String, Object> old = Tree.children(before);
            for (Map.Entry<String, Object> child : old.entrySet()) {
                if (!Tree.children(after).containsKey(child.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(Tree.segments(path, child.getKey()), child.getValue());
                    events.add(whileRegistered(() -> childListener.onChildRemoved(snapshot)));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> child : Tree.children(after).entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(Tree.segments(path, child.getKey()), child.getValue());
                String previousKey = previous;
                if (!old.containsKey(child.getKey())) {
                    events.add(whileRegistered(() -> childListener.onChildAdded(snapshot, previousKey)));
                } else if (!old.get(child.getKey()).equals(child.getValue())) {
                    events.add(whileRegistered(() -> childListener.onChildChanged(snapshot, previousKey)));
                }
                previous = child.getKey();
            }
        }
    }
}
