package com.onesignal;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for OneSignal's OSInAppMessageAction, the click on an in-app message. The OneSignal
 * stand-in shows no in-app messages, so no action is ever made.
 */
public class OSInAppMessageAction {

    OSInAppMessageAction() {
    }

    public String getClickUrl() {
        return null;
    }

    public String getClickName() {
        return null;
    }

    public String getUrlTarget() {
        return null;
    }

    public List<String> getOutcomes() {
        return Collections.emptyList();
    }

    public List<String> getPrompts() {
        return Collections.emptyList();
    }

    public boolean doesCloseMessage() {
        return true;
    }
}
