// Stand-in for the in-app billing library's callback for an acknowledge request.
package unnamed;

import com.android.billingclient.api.BillingResult;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
