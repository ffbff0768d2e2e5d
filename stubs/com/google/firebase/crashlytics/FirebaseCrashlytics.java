package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), a crash-report
 * service that can't be reached here: log lines, the user id and the collection switch are
 * accepted and sent nowhere.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
    }

    public void setUserId(String userId) {
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
