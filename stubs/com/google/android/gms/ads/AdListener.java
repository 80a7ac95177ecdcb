// Stand-in for the Google Mobile Ads SDK, which is not served here: just the members the app
// calls, so that its code runs. Every ad "loads" at once and shows as a plain placeholder.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
