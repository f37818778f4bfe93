// Stand-in for the in-app billing library's callback for a purchases query (a list of Purchase).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List purchases);
}
