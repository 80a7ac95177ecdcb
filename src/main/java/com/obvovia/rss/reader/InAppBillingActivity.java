/*
 * Abstract activity that connects to the billing library, checks purchases of the premium product
 * and reports premium status through setPremium, which subclasses implement.
 * startBillingConnection must run first. It builds billingClient with this activity as purchase
 * listener and, once setup succeeds, queries existing purchases. launchPurchase looks up the
 * product details and starts a purchase flow for the first match. New purchases return through
 * onPurchasesUpdated. Both paths pass each purchase to handlePurchase, which sets premium and
 * acknowledges when needed.
 */
package com.obvovia.rss.reader;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import billing.ConnectionStateListener;
import billing.PurchaseQueryListener;
import billing.PurchaseQueryParams;
import billing.PurchaseTokenParams;
import billing.PurchaseUpdateListener;

import java.util.ArrayList;
import java.util.List;

public abstract class InAppBillingActivity extends AppCompatActivity implements PurchaseUpdateListener {

    /**
     * Null until startBillingConnection runs; launchPurchase and queryPurchases check for that
     * before using it.
     */
    private BillingClient billingClient;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {

        // A missing result is reported to the user like a failed billing setup.
        if (billingResult == null) {
            Toast.makeText(this,R.string.google_billing_setup_failed
                    ,Toast.LENGTH_SHORT ).show();
            return;
        }

        int resultCode = billingResult.getResponseCode();
        // Codes 0 and 7 hand every purchase to handlePurchase, but only when the list is not null;
        // code 1 and every other code are only logged.
        if ((resultCode == 0 || resultCode == 7) && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                handlePurchase(purchase);
            }
        }
        else if (resultCode == 1) {
            Log.d("InAppBillingActivity", "User Canceled" + resultCode);
        }
        else {
            Log.d("InAppBillingActivity", "Other code" + resultCode);
        }

    }

    /**
     * A null purchase shows the setup-failure toast. A purchase passing the premium check turns
     * premium on first, and only then is it acknowledged, and only when g() is false.
     */
    private void handlePurchase(final Purchase purchase) {
        //if item is purchased
        if (purchase == null) {
            Toast.makeText(this,R.string.google_billing_setup_failed
                    ,Toast.LENGTH_SHORT ).show();
        }
        else if (purchase.f().contains("com.example.premium".toLowerCase())
                && purchase.c() == 1) {
            // turn the flag on
            setPremium(true);
            if (!purchase.g()) {
                // Acknowledge the purchase
                PurchaseTokenParams acknowledgePurchaseParams =
                        PurchaseTokenParams.newBuilder().setPurchaseToken(purchase.d()).build();

                // The acknowledgement callback only logs its result; premium was already set above
                // and stays set whatever the outcome.
                billingClient.a(acknowledgePurchaseParams, billingResult ->
                        logBillingResult(billingResult));
            }
        }

    }

    /**
     * Static so the lambda needs no activity reference; null results are skipped.
     */
    private static void logBillingResult(BillingResult billingResult) {
        if (billingResult != null) {
            Log.i("InAppBillingActivity", billingResult.getDebugMessage());
        }
    }

    private void startBillingFlow(Activity activity, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Process the result.
        BillingFlowParams billingFlow;
        // A non-zero response code, a null list or an empty list all end in the same toast, and no
        // purchase flow starts.
        if (billingResult.getResponseCode() != 0 || skuDetailsList == null || skuDetailsList.isEmpty()) {
            Toast.makeText(activity, R.string.google_billing_setup_failed,
                    Toast.LENGTH_SHORT).show();
        } else {
            // Only the first SkuDetails is used; launchPurchase asks for a single product id.
            billingFlow = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList.get(0))
                    .build();

            billingClient.launchBillingFlow(activity, billingFlow);
        }

    }

    /**
     * Premium is switched off only when no queried purchase passes the check. An empty or null
     * list therefore yields setPremium(false).
     */
    private void queryPurchases() {
        if (billingClient != null) {
            // send the purchases queried to the handler
            PurchaseQueryListener purchaseListener =
                    new PurchaseQueryListener() {
                @Override
                public void onPurchasesQueried(BillingResult billingResult,
                                                        List purchases) {
                    boolean paidApp = false;
                    if (purchases != null && !purchases.isEmpty()) {
                        for (Purchase purchase : (List<Purchase>) purchases) {
                            if (purchase != null
                                    && purchase.b().contains("com.example.premium".toLowerCase())
                                    && purchase.c() == 1) {
                                paidApp = true;
                            }
                            // Every purchase, matching or not and even null, still passes through
                            // handlePurchase, which may call setPremium(true) on its own check.
                            handlePurchase(purchase);
                        }
                    }
                    if (!paidApp) {
                        setPremium(false);
                    }
                }
            };

            billingClient.queryPurchasesAsync(PurchaseQueryParams.newBuilder().setProductType("inapp").build(), purchaseListener);

        }
    }

    abstract void setPremium(boolean status);

    protected void launchPurchase(final Activity activity) {
        // A null activity returns silently, while a missing client shows a toast.
        if (activity == null) {
            return;
        }
        if (billingClient != null) {
            List<String> skuList = new ArrayList<>();
            skuList.add("com.example.premium");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("inapp");
            InAppBillingActivity self = this;
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList)-> self.startBillingFlow(activity, billingResult, skuDetailsList));
        } else {
            Toast.makeText(activity, R.string.google_billing_setup_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected void startBillingConnection() {
        // setListener routes later purchase updates to onPurchasesUpdated on this activity.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases().setListener(this).build();

        billingClient.startConnection(new ConnectionStateListener() {
            @Override
            public void onSetupFinished(BillingResult billingResult) {
                // Only response code 0 triggers the purchase query. A disconnect is ignored and no
                // reconnection is tried.
                if (billingResult != null &&
                        billingResult.getResponseCode() == 0) {

                    // The BillingClient is ready. You can query purchases here.
                    queryPurchases();
                }
            }
            @Override
            public void onServiceDisconnected() {

            }
        });
    }

}
