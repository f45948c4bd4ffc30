// Stand-in for Play Billing's BillingClient (com.android.billingclient.api, not on Maven Central). It answers from
// PlayStore (unpaid unless a test says otherwise); every callback comes on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Answers from PlayStore and posts each callback to the main looper, with no service behind it.
 * startConnection always reports OK, and nothing calls onBillingServiceDisconnected.
 */
public final class BillingClient {
    private static final BillingResult OK = new BillingResult(PlayStore.OK, "");
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(OK);
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener done) {
        QueryProductDetailsResult found = new QueryProductDetailsResult(PlayStore.find(params.products));
        main.post(() -> done.onProductDetailsResponse(OK, found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Ignores the activity and shows no purchase screen. Only the first product's type reaches
        // PlayStore.endFlow.
        main.post(PlayStore.endFlow(params.productDetailsParams.get(0).productDetails.productType, listener));
        return OK;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener done) {
        BillingResult result = PlayStore.consume(params.purchaseToken);
        main.post(() -> done.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener done) {
        BillingResult result = PlayStore.acknowledge(params.purchaseToken);
        main.post(() -> done.onAcknowledgePurchaseResponse(result));
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener done) {
        String country = PlayStore.country();
        BillingResult result = country == null
                ? new BillingResult(PlayStore.BILLING_UNAVAILABLE, "Billing config is unavailable.") : OK;
        main.post(() -> done.onBillingConfigResponse(result, country == null ? null : new BillingConfig(country)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener done) {
        List<Purchase> owned = PlayStore.owned(params.productType);
        main.post(() -> done.onQueryPurchasesResponse(OK, owned));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored, as is enableAutoServiceReconnection.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * No listener check is made here, unlike Play Billing, which throws on a missing listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
