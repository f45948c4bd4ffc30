// Stand-in for Play Billing's ProductDetailsResponseListener (com.android.billingclient.api, not on Maven Central).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
