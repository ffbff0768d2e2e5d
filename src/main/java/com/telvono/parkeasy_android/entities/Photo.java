/*
 * Pairs an id with a bitmap and refuses, at construction, any bitmap whose byte form from
 * BitmapUtils.getBytes is 2,000,000 bytes or more.
 */
package com.telvono.parkeasy_android.entities;

import android.graphics.Bitmap;

import com.telvono.parkeasy_android.custom_activities.ParkeasyApplication;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.utils.BitmapUtils;

public class Photo {

    private static final String TAG = "Photo";
    private String id;
    private Bitmap bitmap;

    public Photo(String id, Bitmap bitmap) {
        this.id = id;
        this.bitmap = bitmap;
        // The bound rejects exactly 2,000,000: 1,999,999 bytes pass, 2,000,000 fail. The error is
        // sent through the event-report call first, then the RuntimeException is thrown, so no
        // Photo is returned.
        if (BitmapUtils.getBytes(bitmap).length >= 2000000) {
            MixPanel.throwRuntimeException(ParkeasyApplication.getContext(),"Bitmap size larger than 2MB, compress image to less than 2mb before using this library");
            throw new RuntimeException("Bitmap size larger than 2MB, compress image to less than 2mb before using this library");
        }
    }


    public String getId() {
        return id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
