/*
 * Holds one share target's label and icon, set once in the constructor and only read through
 * getters.
 */
package com.telvono.parkeasy_android.custom_view.share_adapter;

import android.graphics.drawable.Drawable;

/**
 * One share target: the app's label and icon.
 */
public class ShareItemObject {

    /**
     * Neither field has a setter, so an item never changes after it is built.
     */
    private String appName;
    private Drawable appImage;

    public ShareItemObject(String appName, Drawable appImage) {
        this.appName = appName;
        this.appImage = appImage;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getAppImage() {
        return appImage;
    }
}
