// Stand-in for the in-app billing library's client: a store where nothing is bought. It connects at
// once, answers every call directly (on the caller's thread), owns no purchases, gives details for
// each asked product, and every purchase flow ends unpaid (user cancelled). Only a test may make a
// product owned, with grantForTest; the app never calls the test hooks.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    /** Response codes: 0 OK, 1 user cancelled, 8 item not owned. */
    private static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;
    /** Connection states: 0 disconnected, 2 connected, 3 closed. */
    private static final int DISCONNECTED = 0, CONNECTED = 2, CLOSED = 3;

    /** Products a test has made owned, and those of them acknowledged since. */
    private static final Set<String> owned = new HashSet<>();
    private static final Set<String> acknowledged = new HashSet<>();

    private final PurchasesUpdatedListener listener;
    private int connectionState = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: makes the product owned (purchased, not yet acknowledged). */
    public static synchronized void grantForTest(String productId) {
        owned.add(productId);
    }

    /** Test hook: back to a store where nothing is bought. */
    public static synchronized void resetForTest() {
        owned.clear();
        acknowledged.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a null listener; the library's build throws without one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reconnects even after endConnection, where the library refuses a closed client.
        connectionState = CONNECTED;
        stateListener.onBillingSetupFinished(new BillingResult(OK));
    }

    public void endConnection() {
        connectionState = CLOSED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        responseListener.onProductDetailsResponse(new BillingResult(OK), details);
    }

    /** The flow starts and ends unpaid: the listener hears "user cancelled" with no purchases. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null);
        return new BillingResult(OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String productId : owned) {
                purchases.add(new Purchase(productId, acknowledged.contains(productId)));
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(OK), purchases);
    }

    /** The purchase token of an owned product is its product id. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean known;
        synchronized (BillingClient.class) {
            known = owned.contains(params.getPurchaseToken());
            if (known) acknowledged.add(params.getPurchaseToken());
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(known ? OK : ITEM_NOT_OWNED));
    }
}
