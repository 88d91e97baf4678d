// Stand-in for the AdMob SDK's interstitial: never loaded, so never shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) { }

    public boolean isLoaded() {
        return false;
    }

    public void show() { }

    public void setAdUnitId(String adUnitId) { }

    public void loadAd(AdRequest request) { }

    /**
     * The listener is dropped, so onAdLoaded and onAdClosed never fire, unlike the SDK.
     */
    public void setAdListener(AdListener listener) { }
}
