package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/**
 * Part of the Realtime Database stand-in (see FirebaseDatabase): TIMESTAMP written with setValue
 * is stored as the time of the write, in milliseconds since the epoch.
 */
public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
