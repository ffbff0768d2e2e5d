package com.google.firebase.database;

/**
 * Part of the Realtime Database stand-in (see FirebaseDatabase): the error a listener is
 * cancelled with. The in-memory database has no permissions or network to fail, so it reports none.
 */
public class DatabaseError {
    private final String message;
    private final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
