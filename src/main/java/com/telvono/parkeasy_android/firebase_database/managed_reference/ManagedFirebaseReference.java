/*
 * Wraps one Firebase DatabaseReference and records each listener attached through it, so that
 * detachAllListener can detach all of them in one call. addValueEventListener and
 * addChildEventListener register a listener with Firebase and keep the returned listener in a list
 * for its type. The remove methods detach a listener from Firebase only if it is found in those
 * lists. The constructor is protected, so instances are made within this package, for example by
 * ReferenceManager, which caches one per path.
 */
package com.telvono.parkeasy_android.firebase_database.managed_reference;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ManagedFirebaseReference {

    private static final String TAG = "ManagedFirebaseReference";

    private DatabaseReference databaseReference;
    /**
     * Holds the listeners attached through this wrapper and not yet removed. detachAllListener
     * walks both lists and then empties them.
     */
    private List<ValueEventListener> attachedValueEventListeners = new ArrayList<>();
    private List<ChildEventListener> attachedChildEventListeners = new ArrayList<>();



    protected ManagedFirebaseReference(DatabaseReference databaseReference) {
        this.databaseReference = databaseReference;
    }




    //******************** Modifications on database reference ********************//

    // Adds ValueEventListener to managed firebase reference
    public ValueEventListener addValueEventListener(ValueEventListener valueEventListener) {
        ValueEventListener attachedListener = databaseReference.addValueEventListener(valueEventListener);
        attachedValueEventListeners.add(attachedListener);
        return attachedListener;
    }

    // Adds ChildEventListener to managed firebase reference
    public ChildEventListener addChildEventListener(ChildEventListener childEventListener) {
        ChildEventListener attachedListener = databaseReference.addChildEventListener(childEventListener);
        attachedChildEventListeners.add(attachedListener);
        return attachedListener;
    }

    // Remove ValueEventListener from managed firebase reference
    public void removeEventListener(ValueEventListener valueEventListener) {
        // A listener not attached through this wrapper is not passed to Firebase. If the same
        // listener was added twice, the list holds it twice, and remove drops only one entry.
        if (attachedValueEventListeners.contains(valueEventListener))
            databaseReference.removeEventListener(valueEventListener);

        attachedValueEventListeners.remove(valueEventListener);
    }

    // Remove ChildEventListener from managed firebase reference
    public void removeEventListener(ChildEventListener childEventListener) {
        if (attachedChildEventListeners.contains(childEventListener))
            databaseReference.removeEventListener(childEventListener);

        attachedChildEventListeners.remove(childEventListener);
    }





    //******************** Getters and setters ********************//


    // Gets firebase database reference
    public DatabaseReference getDatabaseReference() {
        return this.databaseReference;
    }





    // Detach all listeners of this managed firebase reference
    public void detachAllListener() {
        for (ValueEventListener valueEventListener : attachedValueEventListeners) {
            databaseReference.removeEventListener(valueEventListener);
        }

        for (ChildEventListener childEventListener : attachedChildEventListeners) {
            databaseReference.removeEventListener(childEventListener);
        }

        // Clearing after the loops keeps a later detach from repeating removals. Clearing inside
        // the for-each loops would throw ConcurrentModificationException.
        attachedValueEventListeners.clear();
        attachedChildEventListeners.clear();
    }
}
