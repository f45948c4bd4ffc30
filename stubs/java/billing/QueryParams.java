// Stand-in for Play Billing's purchase-query parameters (com.android.billingclient.api, not on Maven Central),
// under the name and letters the app calls: static a() = builder, Builder.b(type) = product type, Builder.a() = build.
package billing;

public final class QueryParams {
    public final String productType;

    private QueryParams(String productType) {
        this.productType = productType;
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryParams a() {
            return new QueryParams(productType);
        }
    }
}
