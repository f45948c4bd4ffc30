// Stand-in for Play Billing's ConsumeResponseListener (com.android.billingclient.api, not on Maven Central).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
