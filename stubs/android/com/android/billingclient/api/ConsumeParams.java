// Stand-in for the Google Play Billing Library, written for this project (plain billing-service stand-in, no network).
package com.android.billingclient.api;

/** Which purchase to consume. */
public final class ConsumeParams {
    private final String purchaseToken;

    private ConsumeParams(String purchaseToken) { this.purchaseToken = purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public String getPurchaseToken() { return purchaseToken; }

    public static final class Builder {
        private String purchaseToken;

        private Builder() { }

        public Builder setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; return this; }
        public ConsumeParams build() { return new ConsumeParams(purchaseToken); }
    }
}
