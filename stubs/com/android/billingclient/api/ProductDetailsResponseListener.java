// Stand-in for the in-app billing library's callback for a product details query (a list of ProductDetails).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List productDetailsList);
}
