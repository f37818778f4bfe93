// Stand-in for the in-app billing library's connection callback.
package unnamed;

import com.android.billingclient.api.BillingResult;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
