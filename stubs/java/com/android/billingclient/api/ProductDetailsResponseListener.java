// Stand-in for Play Billing's ProductDetailsResponseListener (called by the stand-in BillingClient on the main looper).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
