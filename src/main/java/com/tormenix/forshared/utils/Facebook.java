/*
 * Creates Facebook ad banners inside given layouts and keeps each banner in a list until destroy.
 * Each new banner replaces whatever its layout held.
 */
package com.tormenix.forshared.utils;

import android.content.Context;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.ArrayList;

/**
 * Facebook banners of one screen; destroy() ends them all.
 */
public class Facebook {

    private final Context context;
    private final ArrayList<AdView> adViews = new ArrayList<>();

    public Facebook(Context context) {
        this.context = context;
    }

    public void setBanner(LinearLayout layout, AdSize adSize) {
        AdView adView = new AdView(context, adSize);
        // Clears the layout first, so it holds only this banner.
        layout.removeAllViews();
        layout.addView(adView);
        adView.loadAd();
        adViews.add(adView);
    }

    public void destroy() {
        for (AdView adView : adViews) {
            adView.destroy();
        }
        // Emptied so a second destroy does nothing and later banners start a new list.
        adViews.clear();
    }
}
