/*
 * Delegates to AppCompatResources, which can inflate vector drawables even on API levels without
 * native vector support, so callers use one path for both kinds.
 */
package com.tormenix.forshared.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;

/**
 * A drawable by id, vector or bitmap, on every API level.
 */
public class ImageVector {

    public Drawable getDrawable(Context context, Resources res, int id) {
        return AppCompatResources.getDrawable(context, id);
    }
}
