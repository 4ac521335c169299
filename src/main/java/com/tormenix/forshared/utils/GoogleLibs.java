/*
 * Wraps the ad and analytics calls that one screen makes, all bound to the Activity given at
 * construction. analistycs sends one screen view named after the activity's simple class name.
 * admob clears the layout before adding a fresh banner, so calling it again replaces the banner
 * instead of stacking a second one. LoadAds must run before displayInterstitial, which shows
 * nothing until an interstitial exists and has finished loading.
 */
package com.tormenix.forshared.utils;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The Google banner, interstitial and analytics of a screen.
 */
public class GoogleLibs {

    private final Activity activity;
    private InterstitialAd interstitialAd;

    public GoogleLibs(Activity activity) {
        this.activity = activity;
    }

    public void analistycs() {
        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker();
        tracker.setScreenName(activity.getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void admob(LinearLayout layout) {
        AdView adView = new AdView(layout.getContext());
        adView.setAdSize(AdSize.BANNER);
        layout.removeAllViews();
        layout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void LoadAds() {
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void displayInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
