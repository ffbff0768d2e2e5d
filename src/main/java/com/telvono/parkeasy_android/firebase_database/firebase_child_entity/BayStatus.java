/*
 * Firebase entity holding a status string under the fixed child path 6/BayStatus, which
 * FirebaseBranch builds into its location URL.
 */
package com.telvono.parkeasy_android.firebase_database.firebase_child_entity;

import com.google.firebase.database.Exclude;

public class BayStatus extends FirebaseEntity {
    @Exclude
    private static final String[] childHierarchy = new String[]{"6", "BayStatus"};

    @Override
    @Exclude
    public String[] getFirebaseChild() {
        return childHierarchy;
    }

    String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Exclude
    String statusNote;
}
