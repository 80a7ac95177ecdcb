// Stand-in for the Play billing library, which is not served here: only the members the app
// calls. It connects, owns no purchase and answers every purchase request as unavailable, so
// premium stays off; only a test may hand the app a Purchase through its listener.
package com.android.billingclient.api;

/**
 * The stand-in answers every flow alike, so the request keeps nothing.
 */
public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
