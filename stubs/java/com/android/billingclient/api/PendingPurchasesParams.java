// Stand-in for Play Billing's PendingPurchasesParams (com.android.billingclient.api, not on Maven Central): static
// c() = builder; Builder b() = one-time products, c() = prepaid plans, a() = build. Pending purchases need no setup here.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static Builder c() {
        return new Builder();
    }

    public static final class Builder {
        public Builder b() {
            return this;
        }

        public Builder c() {
            return this;
        }

        public PendingPurchasesParams a() {
            return new PendingPurchasesParams();
        }
    }
}
