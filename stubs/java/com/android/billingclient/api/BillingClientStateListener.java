// Stand-in for Play Billing's BillingClientStateListener (com.android.billingclient.api, not on Maven Central).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
