// Stand-in for the Play billing library, which is not served here: only the members the app
// calls. It connects, owns no purchase and answers every purchase request as unavailable, so
// premium stays off; only a test may hand the app a Purchase through its listener.
package com.android.billingclient.api;

import java.util.List;

/**
 * The stand-in answers every query alike, so the request keeps nothing.
 */
public class SkuDetailsParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkusList(List<String> skus) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}
