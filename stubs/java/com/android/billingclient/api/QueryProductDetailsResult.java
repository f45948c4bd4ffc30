// Stand-in for Play Billing's QueryProductDetailsResult (com.android.billingclient.api, not on Maven Central): the
// product details found.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetails;

    QueryProductDetailsResult(List<ProductDetails> productDetails) {
        this.productDetails = productDetails;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetails;
    }
}
