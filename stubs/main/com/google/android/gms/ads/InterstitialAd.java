// Stand-in for the ads library's InterstitialAd (no ad service is rebuilt here): loadAd makes it
// loaded; show() consumes the loaded ad, logs "interstitial shown" under the tag "Ads" and tells
// the listener the ad was closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.i("Ads", "interstitial shown");
        if (adListener != null) {
            // Closes at once, unlike the real ad, which closes when dismissed.
            adListener.onAdClosed();
        }
    }
}
