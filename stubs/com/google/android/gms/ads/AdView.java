// Stand-in for the Google Mobile Ads SDK, which is not served here: just the members the app
// calls, so that its code runs. Every ad "loads" at once and shows as a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A grey box of the ad size with the word "Ad". loadAd reports onAdLoaded on the main thread.
 */
public class AdView extends TextView {
    private AdListener listener;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Can be called again; the SDK throws when an ad size is set a second time.
     */
    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.getWidth() * density));
        setMinimumHeight((int) (adSize.getHeight() * density));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            // The SDK's loadAd throws without an ad size or ad unit id; here a missing id reaches
            // the listener and a missing size changes nothing.
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdFailedToLoad(new LoadAdError(1, "Missing ad unit id", "stand-in"));
            } else {
                listener.onAdLoaded();
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        listener = null;
    }
}
