// Stand-in for the Google Play Billing Library, written for this project (plain billing-service stand-in, no network).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A purchase, read from its signed JSON. */
public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    /** The product ids, from "productIds" or else the single "productId". */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return Collections.unmodifiableList(products);
    }

    /** The order id, or null when the JSON has none. */
    public String getOrderId() { return json.has("orderId") ? json.optString("orderId") : null; }
    public String getPurchaseToken() { return json.optString("purchaseToken", json.optString("token")); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }

    @Override public String toString() { return "Purchase. Json: " + originalJson; }
}
