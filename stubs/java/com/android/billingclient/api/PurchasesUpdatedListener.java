// Stand-in for Play Billing's PurchasesUpdatedListener (com.android.billingclient.api, not on Maven Central): hears
// how a purchase flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
