// Stand-in for Play Billing's client-state listener (com.android.billingclient.api, not on Maven Central), under
// the name and letters the app calls: a = setup finished, b = service disconnected.
package billing;

import com.android.billingclient.api.BillingResult;

public interface ServiceListener {
    void a(BillingResult result);

    void b();
}
