// Stand-in for Play Billing's BillingConfigResponseListener (com.android.billingclient.api, not on Maven Central).
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult result, BillingConfig config);
}
