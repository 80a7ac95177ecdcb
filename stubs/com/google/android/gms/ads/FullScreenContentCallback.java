// Stand-in for the Google Mobile Ads SDK, which is not served here: just the members the app
// calls, so that its code runs. Every ad "loads" at once and shows as a plain placeholder.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
