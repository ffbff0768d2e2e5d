/*
 * Base for database entities; each subclass names the child path segments that FirebaseBranch
 * appends to the base URL.
 */
package com.telvono.parkeasy_android.firebase_database.firebase_child_entity;

public abstract class FirebaseEntity {
    public abstract String[] getFirebaseChild();
}
