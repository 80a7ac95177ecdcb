// Stand-in for the Play billing library, which is not served here: only the members the app calls.
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConnectionStateListener {
    void onSetupFinished(BillingResult billingResult);

    void onServiceDisconnected();
}
