// Stand-in for Play Billing's consume parameters (com.android.billingclient.api, not on Maven Central), under the
// name and letters the app calls: static b() = builder, Builder.b(token) = purchase token, Builder.a() = build.
package billing;

public final class ConsumeParams {
    public final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams a() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
