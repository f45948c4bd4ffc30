// Stand-in for Play Billing's BillingClient (com.android.billingclient.api, not on Maven Central), members under the
// letters the app calls: static g(Context) = builder, e() = ready, j() = connect, c() = end connection, h() = query
// product details, f() = launch a purchase flow, b() = consume, a() = acknowledge, d() = billing config, i() = query
// purchases. It answers from PlayStore (unpaid unless a test says otherwise); every callback comes on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import billing.AcknowledgeParams;
import billing.BillingConfigParams;
import billing.ConsumeParams;
import billing.PurchaseUpdateListener;
import billing.QueryParams;
import billing.ServiceListener;

import java.util.List;

public final class BillingClient {
    private static final BillingResult OK = new BillingResult(PlayStore.OK, "");
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchaseUpdateListener listener;
    private volatile boolean ready;

    private BillingClient(PurchaseUpdateListener listener) {
        this.listener = listener;
    }

    public static Builder g(Context context) {
        return new Builder();
    }

    public boolean e() {
        return ready;
    }

    public void j(ServiceListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.a(OK);
        });
    }

    public void c() {
        ready = false;
    }

    public void h(QueryProductDetailsParams params, ProductDetailsListener done) {
        QueryProductDetailsResult found = new QueryProductDetailsResult(PlayStore.find(params.products));
        main.post(() -> done.onProductDetails(OK, found));
    }

    public BillingResult f(Activity activity, BillingFlowParams params) {
        main.post(PlayStore.endFlow(params.productDetailsParams.get(0).productDetails.productType, listener));
        return OK;
    }

    public void b(ConsumeParams params, ConsumeListener done) {
        BillingResult result = PlayStore.consume(params.purchaseToken);
        main.post(() -> done.onConsumed(result, params.purchaseToken));
    }

    public void a(AcknowledgeParams params, AcknowledgeListener done) {
        BillingResult result = PlayStore.acknowledge(params.purchaseToken);
        main.post(() -> done.onAcknowledged(result));
    }

    public void d(BillingConfigParams params, BillingConfigListener done) {
        String country = PlayStore.country();
        BillingResult result = country == null
                ? new BillingResult(PlayStore.BILLING_UNAVAILABLE, "Billing config is unavailable.") : OK;
        main.post(() -> done.onBillingConfig(result, country == null ? null : new BillingConfig(country)));
    }

    public void i(QueryParams params, PurchasesListener done) {
        List<Purchase> owned = PlayStore.owned(params.productType);
        main.post(() -> done.onPurchases(OK, owned));
    }

    /** d(listener) = purchase listener, c(params) = pending purchases, b() = auto reconnection, a() = build. */
    public static final class Builder {
        private PurchaseUpdateListener listener;

        public Builder d(PurchaseUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder c(PendingPurchasesParams params) {
            return this;
        }

        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    public interface ProductDetailsListener {
        void onProductDetails(BillingResult result, QueryProductDetailsResult details);
    }

    public interface ConsumeListener {
        void onConsumed(BillingResult result, String purchaseToken);
    }

    public interface AcknowledgeListener {
        void onAcknowledged(BillingResult result);
    }

    public interface BillingConfigListener {
        void onBillingConfig(BillingResult result, BillingConfig config);
    }

    public interface PurchasesListener {
        void onPurchases(BillingResult result, List<Purchase> purchases);
    }
}
