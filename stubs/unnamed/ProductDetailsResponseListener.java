// Stand-in for the in-app billing library's callback for a product details query (a list of ProductDetails).
package unnamed;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List productDetailsList);
}
