/*
 * Maps user states to stored lowercase strings and back. Unlike MatchStatus, looking up an unknown
 * string falls back to NA instead of throwing.
 */
package com.telvono.parkeasy_android.firebase_database.firebase_child_entity.firebase_entity_status_enum;

import com.telvono.parkeasy_android.debug.Log;

public enum UserStatus {

    /**
     * NA is stored as "nil" and is also what constructor returns when nothing matches.
     */
    NA("nil"),
    HIGH_PRIORITY("high_priority"),
    CHECK_IN("check_in"),
    CHECK_OUT("check_out"),
    IN_MATCH("in_match")
    ;

    private String value;

    // Constructor
    UserStatus(String value) {
        this.value = value;
    }

    // Constructor from String
    public static UserStatus constructor (String userStatus) {
        for (UserStatus state : values()) {
            Log.d("UserStatus", "state: " +state+ " vs userStatus: "+userStatus);
            // equals is called on the constant, so a null argument matches nothing and yields NA
            // instead of throwing.
            if (state.toString().equals(userStatus)) {
                return state;
            }
        }
        return UserStatus.NA;
    }

    // To string
    public String toString() {
        return this.value;
    }
}
