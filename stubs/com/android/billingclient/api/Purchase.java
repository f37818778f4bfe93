// Stand-in for the in-app billing library's purchase record (state 1 = purchased). The stand-in
// store makes them only for products a test has granted; the purchase token is the product id.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    private final String productId;
    private final boolean acknowledged;

    public Purchase(String productId, boolean acknowledged) {
        this.productId = productId;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /**
     * Always purchased here; the library may report pending.
     */
    public int getPurchaseState() {
        return 1;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return productId;
    }
}
