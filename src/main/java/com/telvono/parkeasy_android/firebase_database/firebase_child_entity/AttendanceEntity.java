package com.telvono.parkeasy_android.firebase_database.firebase_child_entity;

import com.google.firebase.database.Exclude;

/**
 * This class is to represent a user's Attendance Entity in Firebase
 */
public class AttendanceEntity extends FirebaseEntity {
    private String timeStamp;

    public AttendanceEntity(long timeStamp) {
        // Stored as a string, so 1500 becomes "1500".
        this.timeStamp = String.valueOf(timeStamp);
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    @Exclude
    @Override
    public String[] getFirebaseChild() {
        return new String[]{"attendance"};
    }
}
