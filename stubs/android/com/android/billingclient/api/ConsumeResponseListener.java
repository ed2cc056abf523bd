// Stand-in for the Google Play Billing Library, written for this project (plain billing-service stand-in, no network).
package com.android.billingclient.api;

/** Receives the outcome of consuming a purchase. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
