// Stand-in for the Google Play Billing Library, written for this project (plain billing-service stand-in, no network).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a purchase flow offers to buy. */
public final class BillingFlowParams {
    private final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> list) { this.productDetailsParamsList = list; }

    public static Builder newBuilder() { return new Builder(); }

    /** The products offered by this flow (stand-in helper). */
    public List<ProductDetailsParams> getProductDetailsParamsList() { return productDetailsParamsList; }

    public static final class Builder {
        private List<ProductDetailsParams> list = Collections.emptyList();

        private Builder() { }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            this.list = list == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
            return this;
        }

        public BillingFlowParams build() { return new BillingFlowParams(list); }
    }

    /** One product offered by the flow. */
    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) { this.productDetails = productDetails; }

        public static Builder newBuilder() { return new Builder(); }

        /** The offered product (stand-in helper). */
        public ProductDetails getProductDetails() { return productDetails; }

        public static final class Builder {
            private ProductDetails productDetails;

            private Builder() { }

            public Builder setProductDetails(ProductDetails productDetails) { this.productDetails = productDetails; return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails); }
        }
    }
}
