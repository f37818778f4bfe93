// Stand-in for the in-app billing library's callback at the end of a purchase flow (purchases may be null).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List purchases);
}
