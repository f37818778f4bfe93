// Stand-in for the in-app billing library's product details (only the product id).
package com.android.billingclient.api;

/**
 * Holds only the id, with no price or offers.
 */
public class ProductDetails {

    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "ProductDetails(" + productId + ")";
    }
}
