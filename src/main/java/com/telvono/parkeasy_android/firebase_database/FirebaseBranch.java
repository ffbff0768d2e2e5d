/*
 * Wraps one Firebase Realtime Database location for a single entity class, and reads and writes
 * values of that class there. The constructor creates an instance of the entity class only to ask
 * it for its child path. It joins that path and the caller's extra children onto
 * FirebaseManager.FIREBASE_URL and keeps the resulting reference synced. addChildEventListener
 * wraps each caller listener in a Firebase listener that turns snapshots into the entity class,
 * and it records the pair so that removeChildEventListener can later detach that same Firebase
 * listener. hasChild, write and writeTimestamp act directly on the one reference.
 */
package com.telvono.parkeasy_android.firebase_database;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.firebase_database.firebase_child_entity.FirebaseEntity;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * this class is used to create a representation of a branch with firebase server.This class specifically designed to read and write through Firebase
 * Database.
 */
public class FirebaseBranch<Entity> {
    private static final String TAG = "FirebaseBranch";
    private String firebaseUrl;
    /**
     * Maps each caller listener to the Firebase listener wrapping it; the map is created on the
     * first add.
     */
    private ConcurrentMap<ChildEventListener, com.google.firebase.database.ChildEventListener> _listener;
    private DatabaseReference databaseReference;
    /**
     * Class handed to DataSnapshot.getValue, so each event delivers an instance of the entity
     * class instead of raw data.
     */
    private Class pojoEntity;

    protected FirebaseBranch(FirebaseDatabase connection, Class<Entity> pojoClass, String... child) {
        // The child path comes from getFirebaseChild, so only FirebaseEntity subclasses are
        // accepted.
        if (!FirebaseEntity.class.isAssignableFrom(pojoClass)) {
            throw new RuntimeException("Illegal Firebase Entity");
        }

        FirebaseEntity firebaseEntity = null;

        try {

            Log.d(TAG, "attempt to instantiate");
            // Needs an accessible no-argument constructor; the instance is used only to read its
            // path.
            firebaseEntity = (FirebaseEntity) pojoClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        String[] branchsChild = firebaseEntity.getFirebaseChild();


        /*
          first check if the firebase branch belongs to base branch
         */
        if (branchsChild.length > 0) {
            /*
            build the branch url from the entity's children followed by the given children
             */
            String firebaseUrl = FirebaseManager.FIREBASE_URL;

            // Every segment gets a trailing slash, so an entity path {"6","BayStatus"} with child
            // "A1" gives FIREBASE_URL + "6/BayStatus/A1/".
            for (int i = 0; i < branchsChild.length; i++) {
                firebaseUrl += branchsChild[i] + "/";
            }


            for (String aChild : child) {
                firebaseUrl += aChild + "/";
            }

            databaseReference = connection.getReferenceFromUrl(firebaseUrl);

            this.firebaseUrl = firebaseUrl;

            for (String entry : child) {
                Log.d(TAG, "firebase branch, child: " + entry);
            }

            Log.d(TAG, "firebase branch: " + this.firebaseUrl);
        } else {
            // An empty entity path selects the database root and leaves firebaseUrl null.
            databaseReference = connection.getReference();
        }

        // Keeps this location's data cached and updated locally even while no listener is
        // attached.
        databaseReference.keepSynced(true);

        this.pojoEntity = pojoClass;

    }

    public void addChildEventListener(final ChildEventListener<Entity> childEventListener) {

        if (_listener == null) {
            _listener = new ConcurrentHashMap<>();
        }
        com.google.firebase.database.ChildEventListener newChildEventListener = new com.google.firebase.database.ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "onChildAdded, data: " + dataSnapshot.toString());
                // getValue maps the snapshot onto the entity class; the cast to Entity is
                // unchecked.
                childEventListener.onChildAdded(dataSnapshot.getKey(), (Entity) dataSnapshot.getValue(pojoEntity));
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "onChildChanged, data: " + dataSnapshot.toString());
                childEventListener.onChildChanged(dataSnapshot.getKey(), (Entity) dataSnapshot.getValue(pojoEntity));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "onChildRemoved, data: " + dataSnapshot.toString());
                // For a removal, the snapshot holds the child's value as it was before it was
                // removed.
                childEventListener.onChildRemoved(dataSnapshot.getKey(), (Entity) dataSnapshot.getValue(pojoEntity));
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "onChildMoved, data: " + dataSnapshot.toString());
                childEventListener.onChildMoved(dataSnapshot.getKey(), (Entity) dataSnapshot.getValue(pojoEntity));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "onCancelled, data: " + databaseError.getDetails());
                childEventListener.onDatabaseError(databaseError);
            }
        };

        databaseReference.addChildEventListener(newChildEventListener);
        _listener.put(childEventListener, newChildEventListener);

    }

    /**
     * Does nothing for a listener that was never added or when no listener was ever added.
     */
    public void removeChildEventListener(ChildEventListener listener) {
        if (_listener != null && _listener.containsKey(listener)) {
            databaseReference.removeEventListener(_listener.get(listener));

            _listener.remove(listener);
        }
    }

    /**
     * Reads the location once and reports true if any data exists there; a cancelled read also
     * reports false.
     */
    public void hasChild(final AsyncResult<Boolean> asyncResult) {
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                asyncResult.onComplete(dataSnapshot.exists());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                asyncResult.onComplete(false);
            }
        });
    }

    /**
     * this method is to write an object to the firebase branch.
     *
     * @param o the object to write to firebase branch
     */
    public void write(Entity o) {



            // setValue replaces everything stored at this location with the entity.
            databaseReference.setValue(o);


    }

    public void writeTimestamp() {
        // The server replaces the TIMESTAMP placeholder with its own time in milliseconds since
        // the epoch, overwriting the value at this location.
        databaseReference.setValue(ServerValue.TIMESTAMP);
    }

    public String getFirebaseUrl() {
        // Falls back to the reference's own URL when the constructor selected the database root.
        return firebaseUrl == null ? databaseReference.toString() : firebaseUrl;
    }


}
