// Stand-in for the Google Play Billing Library, written for this project (plain billing-service stand-in, no network).
package com.android.billingclient.api;

import org.json.JSONObject;

/** A product's details, as listed in the catalog. */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType, String title, String description, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.oneTimePurchaseOfferDetails = offer;
    }

    /** Reads one catalog entry; a one-time offer is made for in-app products only. */
    static ProductDetails fromCatalog(JSONObject o) {
        String type = o.optString("type", BillingClient.ProductType.INAPP);
        OneTimePurchaseOfferDetails offer = BillingClient.ProductType.INAPP.equals(type)
                ? new OneTimePurchaseOfferDetails(o.optString("formattedPrice"), o.optLong("priceAmountMicros"), o.optString("priceCurrencyCode"))
                : null;
        return new ProductDetails(o.optString("productId"), type, o.optString("title"), o.optString("description"), offer);
    }

    public String getProductId() { return productId; }
    public String getProductType() { return productType; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }

    /** The price of an in-app product, or null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTimePurchaseOfferDetails; }

    /** The price of a one-time purchase. */
    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() { return formattedPrice; }
        public long getPriceAmountMicros() { return priceAmountMicros; }
        public String getPriceCurrencyCode() { return priceCurrencyCode; }
    }
}
