// Stand-in for the Play billing library, which is not served here: only the members the app calls.
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchaseUpdateListener {
    void onPurchasesUpdated(BillingResult billingResult, List purchases);
}
