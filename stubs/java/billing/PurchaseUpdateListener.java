// Stand-in for Play Billing's purchases-updated listener (com.android.billingclient.api, not on Maven Central),
// under the name the app calls it: hears how a purchase flow ended.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseUpdateListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
