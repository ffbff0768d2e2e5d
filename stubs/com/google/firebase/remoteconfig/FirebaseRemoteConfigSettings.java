package com.google.firebase.remoteconfig;

/**
 * Part of the Firebase Remote Config stand-in (see FirebaseRemoteConfig): fetch settings, which
 * the stand-in, fetching nothing, has no use for.
 */
public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
