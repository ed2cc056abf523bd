// Stand-in for the Google Play Billing Library, written for this project (plain billing-service stand-in, no network).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A billing client that never charges: it owns no purchases, answers product details from the
 * stand-in's own "billing_catalog.json" (beside this class, not in the app's assets), and ends every
 * purchase flow as cancelled by the user. All answers arrive on the main thread.
 */
public final class BillingClient {
    /** The class-path resource beside this class listing the products: a JSON array of {productId, type, title, description, formattedPrice, priceAmountMicros, priceCurrencyCode}. */
    public static final String CATALOG_RESOURCE = "billing_catalog.json";

    private static final String TAG = "BillingClient";

    /**
     * Test hook, package-private on purpose: when a test in this package sets it, the next
     * launchBillingFlow ends with OK and this purchase (and clears it) instead of USER_CANCELED.
     */
    static volatile Purchase pendingTestPurchase;

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    /** Connects at once; the listener hears onBillingSetupFinished(OK) on the main thread. */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() { return ready; }

    public void endConnection() { ready = false; }

    /** Always answers OK with no purchases. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        BillingResult notReady = checkReady();
        main.post(() -> responseListener.onQueryPurchasesResponse(
                notReady != null ? notReady : result(BillingResponseCode.OK, ""), new ArrayList<>()));
    }

    /** Answers the details of the requested products that the catalog lists with the same type, in request order. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        BillingResult notReady = checkReady();
        main.post(() -> {
            if (notReady != null) {
                responseListener.onProductDetailsResponse(notReady, new ArrayList<>());
                return;
            }
            Map<String, ProductDetails> catalog;
            try {
                catalog = readCatalog();
            } catch (IOException | JSONException e) {
                responseListener.onProductDetailsResponse(result(BillingResponseCode.ERROR, "Unreadable " + CATALOG_RESOURCE + ": " + e), new ArrayList<>());
                return;
            }
            Map<String, ProductDetails> found = new LinkedHashMap<>();
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = catalog.get(product.getProductId());
                if (details != null && details.getProductType().equals(product.getProductType())) {
                    found.put(details.getProductId(), details);
                }
            }
            responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new ArrayList<>(found.values()));
        });
    }

    /**
     * Returns OK for the launch, then tells the purchases listener on the main thread that the user
     * cancelled, with a null purchase list. Nothing is ever bought, except through the test hook.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult notReady = checkReady();
        if (notReady != null) return notReady;
        if (params == null || params.getProductDetailsParamsList().isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product to purchase");
        }
        Purchase purchase = pendingTestPurchase;
        pendingTestPurchase = null;
        main.post(() -> {
            if (listener == null) return;
            if (purchase != null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /** Answers OK with the token, or DEVELOPER_ERROR when the token is missing. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult notReady = checkReady();
        String token = params == null ? null : params.getPurchaseToken();
        BillingResult answer = notReady != null ? notReady : token == null || token.isEmpty()
                ? result(BillingResponseCode.DEVELOPER_ERROR, "Invalid purchase token") : result(BillingResponseCode.OK, "");
        main.post(() -> responseListener.onConsumeResponse(answer, token));
    }

    private BillingResult checkReady() {
        return ready ? null : result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /** The catalog by product id; empty when the resource is missing. */
    private Map<String, ProductDetails> readCatalog() throws IOException, JSONException {
        Map<String, ProductDetails> catalog = new LinkedHashMap<>();
        String text;
        try (InputStream in = BillingClient.class.getResourceAsStream(CATALOG_RESOURCE)) {
            if (in == null) {
                Log.w(TAG, "No " + CATALOG_RESOURCE + " resource: no product exists");
                return catalog;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        JSONArray entries = new JSONArray(text);
        for (int i = 0; i < entries.length(); i++) {
            ProductDetails details = ProductDetails.fromCatalog(entries.getJSONObject(i));
            catalog.put(details.getProductId(), details);
        }
        return catalog;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) { this.context = context; }

        public Builder enablePendingPurchases() { pendingPurchasesEnabled = true; return this; }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        /** Like the real library, refuses a missing context or pending purchases not enabled. */
        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (!pendingPurchasesEnabled) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(listener);
        }
    }
}
