// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (com.android.billingclient.api, not on Maven
// Central).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
