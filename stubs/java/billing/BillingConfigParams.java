// Stand-in for Play Billing's billing-config parameters (com.android.billingclient.api, not on Maven Central),
// under the name and letters the app calls: static a() = builder, Builder.a() = build.
package billing;

public final class BillingConfigParams {
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        public BillingConfigParams a() {
            return new BillingConfigParams();
        }
    }
}
