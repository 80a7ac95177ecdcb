// Stand-in for the Play billing library, which is not served here: only the members the app
// calls. It connects, owns no purchase and answers every purchase request as unavailable, so
// premium stays off; only a test may hand the app a Purchase through its listener.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import billing.ConnectionStateListener;
import billing.PurchaseQueryListener;
import billing.PurchaseQueryParams;
import billing.PurchaseTokenParams;
import billing.PurchaseUpdateListener;

/**
 * Response codes: 0 OK, 3 billing unavailable. a() acknowledges a purchase the app was handed.
 */
public class BillingClient {
    public interface SkuDetailsResponseListener {
        void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    private static final BillingResult UNAVAILABLE = new BillingResult(3, "Billing is not available here");

    private final PurchaseUpdateListener listener;

    private BillingClient(PurchaseUpdateListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchaseUpdateListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchaseUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with no listener and without enablePendingPurchases, where the Play
         * library's build() throws in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(ConnectionStateListener stateListener) {
        stateListener.onSetupFinished(new BillingResult(0, "Connected"));
    }

    public void queryPurchasesAsync(PurchaseQueryParams params, PurchaseQueryListener queryListener) {
        queryListener.onPurchasesQueried(new BillingResult(0, "No purchases"), Collections.emptyList());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        responseListener.onSkuDetailsResponse(UNAVAILABLE, Collections.emptyList());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The listener hears code 3 and a null list before this returns, whereas the Play library
        // shows its purchase screen and calls back later.
        listener.onPurchasesUpdated(UNAVAILABLE, null);
        return UNAVAILABLE;
    }

    public void a(PurchaseTokenParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = Purchase.byToken.get(params.getPurchaseToken());
        if (purchase == null) {
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(8, "Unknown purchase"));
            return;
        }
        purchase.acknowledged = true;
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(0, "Acknowledged " + params.getPurchaseToken()));
    }
}
