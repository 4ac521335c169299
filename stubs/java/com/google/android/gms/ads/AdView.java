// Stand-in for the ad SDK class of the same name (ads are not rebuilt here): it lets the app run and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Sends no request and displays nothing, unlike the SDK's loadAd.
     */
    public void loadAd(AdRequest request) {
    }
}
