/*
 * Wraps a MainActivity so it can be passed where a ConsentManager.ConsentCallback is needed.
 */
package app.feed;

import app.ads.ConsentManager;

import com.obvovia.rss.reader.MainActivity;

public final class MainActivityHolder implements ConsentManager.ConsentCallback {
    public final MainActivity activity;

    public MainActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
