// Stand-in for the in-app billing library's callback for a purchases query (a list of Purchase).
package unnamed;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List purchases);
}
