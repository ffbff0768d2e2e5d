package com.telvono.parkeasy_android.firebase_database.managed_reference;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches one ManagedFirebaseReference per path, so callers using the same path share its listener
 * bookkeeping.
 */
public class ReferenceManager {
    private static final String TAG = "ReferenceManager";

    private FirebaseDatabase firebaseDatabase;
    private String ROOT;
    private Map<String, ManagedFirebaseReference> references;

    public ReferenceManager(String ROOT, FirebaseDatabase firebaseDatabase) {
        references = new HashMap<>();
        this.ROOT = ROOT;
        this.firebaseDatabase = firebaseDatabase;
    }

    //******************** Firebase instance ********************//

    // Gets a manager ManagedFirebaseReference of FirebaseDatabase
    public ManagedFirebaseReference getReference() {
        // A null path means the database root.
        return ReferenceManager.this.getReference(null);
    }

    // Gets a managed ManagedFirebaseReference of FirebaseDatabase at the specific path
    public ManagedFirebaseReference getReference(String path) {
        // The root reference is stored under ROOT
        String pathKey = (path != null) ? path : ROOT;
        // A null path is stored under the ROOT key. Keys are raw strings, so "a/b" and "a/b/" get
        // separate entries.
        if (references.containsKey(pathKey)) {
            // Firebase reference at the path is found, return that
            return references.get(pathKey);
        } else {
            // Firebase reference at the path is NOT found
            // Create a new reference at the path
            DatabaseReference databaseReference = (path != null) ? firebaseDatabase.getReference(path) : firebaseDatabase.getReference();

            // Wrap it with a ManagedFirebaseReference
            ManagedFirebaseReference managedFirebaseReference = new ManagedFirebaseReference(databaseReference);


            // Insert ManagedFirebaseReference back to the map
            references.put(pathKey, managedFirebaseReference);
            return managedFirebaseReference;
        }
    }

    /**
     * Returns a new list of the cached wrappers in HashMap order, which is unspecified. Changing
     * the list does not touch the cache.
     */
    public List<ManagedFirebaseReference> getReferences() {
        List<ManagedFirebaseReference> result = new ArrayList<>();

        for (Map.Entry<String, ManagedFirebaseReference> entry : references.entrySet()) {
            result.add(entry.getValue());
        }

        return result;
    }
}
