// Stand-in for the Google Play Billing Library, written for this project (plain billing-service stand-in, no network).
package com.android.billingclient.api;

import java.util.List;

/** Receives the purchases the user owns. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
