/*
 * Firebase entity at the child path user holding status, timestamp, match id and zone id as
 * strings. @IgnoreExtraProperties lets Firebase skip stored properties that have no matching field
 * or setter. The public no-argument constructor and setters let Firebase build instances from
 * snapshots.
 */
package com.telvono.parkeasy_android.firebase_database.firebase_child_entity;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.telvono.parkeasy_android.firebase_database.firebase_child_entity.firebase_entity_status_enum.UserStatus;
import com.telvono.parkeasy_android.helpers.WorldTime;

/**
 * This class is the firebase object representation of a user
 */
@IgnoreExtraProperties
public class UserEntity extends FirebaseEntity {
    @Exclude
    public static final String[] firebaseChild = new String[]{"user"};

    private String currentStatus;
    private String timestamp;
    private String matchId;
    private String zoneId;

    public UserEntity() {
    }

    /**
     * Converts the stored string through UserStatus.constructor on every call instead of returning
     * the raw field.
     */
    public UserStatus getCurrentStatus() {
        return UserStatus.constructor(currentStatus);
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    @Exclude
    public long getTimestampMilli() {
        if (timestamp == null) {
            return WorldTime.currentTimeMillis();
        } else {
            if (timestamp.equals("0"))
                return WorldTime.currentTimeMillis();
            return Long.valueOf(timestamp);
        }
    }

    @Exclude
    @Override
    public String[] getFirebaseChild() {
        return firebaseChild;
    }
}
