package com.sinch.android.rtc;

/**
 * Stand-in for Sinch's MissingPermissionException: a call needs a permission the app lacks.
 */
public class MissingPermissionException extends RuntimeException {

    private final String requiredPermission;

    public MissingPermissionException(String requiredPermission) {
        super("Missing permission: " + requiredPermission);
        this.requiredPermission = requiredPermission;
    }

    public String getRequiredPermission() {
        return requiredPermission;
    }
}
