// Stand-in for the ad SDK class of the same name (ads are not rebuilt here): it lets the app run and shows no ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
