package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's CallbackManager: hands the activity results it is given to the
 * callback registered for their request code.
 */
public class CallbackManager {

    private final Map<Integer, ResultCallback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, ResultCallback callback) {
        callbacks.put(requestCode, callback);
    }

    /**
     * Returns false when no callback is registered for the request code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }

    public interface ResultCallback {

        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
