// Stand-in for the ad SDK class of the same name (ads are not rebuilt here): it lets the app run and shows no ad.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(50);

    public final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
