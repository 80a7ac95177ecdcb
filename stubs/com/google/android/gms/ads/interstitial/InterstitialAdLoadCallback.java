// Stand-in for the Google Mobile Ads SDK, which is not served here: just the members the app
// calls, so that its code runs. Every ad "loads" at once and shows as a plain placeholder.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
