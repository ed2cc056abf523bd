// Stand-in for the Google Play Billing Library, written for this project (plain billing-service stand-in, no network).
package com.android.billingclient.api;

/** Which kind of purchases to query. */
public final class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) { this.productType = productType; }

    public static Builder newBuilder() { return new Builder(); }

    public String getProductType() { return productType; }

    public static final class Builder {
        private String productType;

        private Builder() { }

        public Builder setProductType(String productType) { this.productType = productType; return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(productType); }
    }
}
