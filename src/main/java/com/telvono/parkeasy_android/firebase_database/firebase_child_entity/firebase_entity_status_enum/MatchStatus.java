/*
 * Lists the states a match can be in, each paired with the lowercase string stored for it.
 * toString returns that string, and constructor turns a stored string back into its constant.
 */
package com.telvono.parkeasy_android.firebase_database.firebase_child_entity.firebase_entity_status_enum;

public enum MatchStatus {
    PENDING_LEAVER("pending_leaver"),
    FINDING_LEAVER("finding_leaver"),
    PARKER_REJECTED("parker_reject"),
    LEAVER_REJECTED("leaver_reject"),
    LEAVER_CANCEL("leaver_cancel"),
    FAIL_PARKER("fail_parker"),
    LEAVER_SUCCESS("leaver_success"),
    PARKER_CANCEL("parker_cancel"),
    FAIL_LEAVER("fail_leaver"),
    HAPPY_ENDING("happy_ending"),
    EXPIRED("expired");

    private String string;

    MatchStatus(String string) {
        this.string = string;
    }

    @Override
    public String toString() {
        return string;
    }

    // String to state
    public static MatchStatus constructor(String matchState) throws RuntimeException {
        // The scan compares against toString, so lookup uses the stored string, not the constant
        // name: "parker_reject" gives PARKER_REJECTED, while "PARKER_REJECTED" matches nothing. A
        // null argument throws NullPointerException at equals.
        for (MatchStatus state : MatchStatus.values()) {
            if (matchState.equals(state.toString())) {
                return state;
            }
        }
        // An unknown string fails loudly here instead of falling back to a default.
        throw new RuntimeException ("Invalid match state string");
    }
}
