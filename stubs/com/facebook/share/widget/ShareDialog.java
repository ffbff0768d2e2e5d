package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's ShareDialog (Facebook can't be reached here): showing it shares
 * nothing and leaves the screen as it is.
 */
public class ShareDialog {

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareLinkContent content) {
    }
}
