// Stand-in for the ad SDK class of the same name (ads are not rebuilt here): it lets the app run and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    /**
     * Fetches nothing, unlike the SDK, which loads an ad for a later show().
     */
    public void loadAd(AdRequest request) {
    }

    /** No ad is ever served, so none is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
