/*
 * Reads the display width on every call and returns a scaled, filtered bitmap whose width is
 * exactly that.
 */
package com.tormenix.forshared.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Scales a bitmap to the screen's width, keeping its proportions.
 */
public class ImageResize {

    private final Context context;

    public ImageResize(Context context) {
        this.context = context;
    }

    public Bitmap matchWidth(Bitmap bitmap) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // The float cast keeps the fraction until rounding: a 400x300 bitmap on a 1080-pixel
        // screen gets height 300*1080/400 = 810.
        int height = Math.round((float) bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
