package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Part of the Realtime Database stand-in (see FirebaseDatabase): writes the real server makes when
 * a client drops. The in-memory database never loses its client, so they are accepted and never run.
 */
public class OnDisconnect {
    OnDisconnect() {
    }

    public Task<Void> setValue(Object value) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return Tasks.forResult(null);
    }
}
