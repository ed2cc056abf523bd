/*
 * Tests the store controller end to end: product lookups and purchases go through its tropo action
 * URLs via fetch, while order bodies, order checks and price parsing call the ApiKt helpers
 * directly with the controller's Mod. Each test that needs the app launches it through
 * AppTestBase, and the purchase and order tests sign in user u-1001, whose id the order body
 * carries. The second test sets BillingClient.pendingTestPurchase to a purchase with a signature;
 * the first leaves it unset and expects a canceled purchase. errorListener gathers failed order
 * checks in errors so that tests can wait on its size.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.thoughtindustriesstore.Mod;
import com.ralnotor.troposphere.thoughtindustriesstore.ThoughtIndustriesStoreController;
import com.ralnotor.troposphere.thoughtindustriesstore.api.ApiKt;
import com.ralnotor.troposphere.thoughtindustriesstore.store.BillingManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The store with the billing stand-in; only this class (in its package) sets it to paid. */
@RunWith(RobolectricTestRunner.class)
public class ThoughtIndustriesStoreTest extends AppTestBase {
    /**
     * Prefix of the store's action URLs; the action name and its query string are appended to it.
     */
    private static final String STORE = "tropo://action/thoughtindustriesstore/";
    /**
     * Purchase JSON for the course product; its purchaseTime 0 yields the epoch PurchaseDate
     * expected below.
     */
    private static final String COURSE = "{\"productId\":\"ti_course_c_101\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"t-1\",\"purchaseTime\":0}";
    /**
     * Failed responses that errorListener has received, in order of arrival.
     */
    private final List<CacheResponse> errors = new ArrayList<>();

    /**
     * The first store controller among the navigation manager's controllers, or null when none is
     * open.
     */
    private ThoughtIndustriesStoreController store() {
        for (BaseController<?> c : app.get().getNavigationManager().getControllers()) {
            if (c instanceof ThoughtIndustriesStoreController) {
                return (ThoughtIndustriesStoreController) c;
            }
        }
        return null;
    }

    /**
     * A catalog entry with only an id and a formatted price, which is enough for body and price to
     * read a price from.
     */
    private static ProductDetails details(String price) throws Exception {
        return ProductDetails.fromCatalog(new org.json.JSONObject().put("productId", "p").put("formattedPrice", price));
    }

    private final NavigationManager.ActionRequestListener errorListener = new NavigationManager.ActionRequestListener() {
        @Override
        public void requestFinished(CacheResponse response) {
        }

        @Override
        public void requestFailed(CacheResponse response) {
            errors.add(response);
        }

        @Override
        public void processResponse(CacheResponse response) {
        }
    };

    @Test
    public void productsAndUnpaidPurchasesThroughTheActions() {
        launch(null);
        // billingManager is private to the controller, so it is read by reflection; the wait makes
        // the actions below run against a ready client.
        BillingManager billing = ReflectionHelpers.getField(store(), "billingManager");
        TestSupport.await(() -> billing.getBillingClient().isReady());
        assertEquals(new JSONObject("course_prefix", "ti_course_", "bundle_prefix", "ti_bundle_"), Environment.env.get("ti_store"));
        // Of the three ids, "x" is left out: the answer lists the bundle and then the course, two
        // entries in all.
        JSONArray products = new JSONArray(fetch(STORE + "get_products_details?products_ids="
                + Utils.encode("[\"ti_bundle_b_1\",\"x\",\"ti_course_c_101\"]"), null).getStringValue());
        assertEquals(new JSONObject("product_id", "ti_bundle_b_1", "title", "Primary care bundle",
                "description", "Three primary care courses", "price", "$29.99"), products.get(0));
        assertEquals("ti_course_c_101", products.getJSONObject(1).get("product_id"));
        assertEquals(2, products.size());
        String noProducts = "None of these products can be bought in the app.";
        // When no id is left, the action fails with 400 and a plain-text message; a purchase of an
        // unknown id answers with the same text.
        CacheResponse none = fetch(STORE + "get_products_details?products_ids=" + Utils.encode("[\"x\"]"), null);
        assertEquals(400, none.getStatusCode());
        assertEquals(noProducts, none.getStringValue());
        assertEquals(noProducts, fetch(STORE + "do_in_app_purchase?product_id=x", null).getStringValue());

        // With no pending purchase set, the purchase is expected to end canceled: a 400 with a
        // JSON error body, plus a ti_store.error notification that carries code 1 and the same
        // message.
        CacheResponse unpaid = fetch(STORE + "do_in_app_purchase?product_id=ti_course_c_101", null);
        assertEquals(400, unpaid.getStatusCode());
        assertEquals("{\"error\":\"User canceled the purchase\"}", unpaid.getStringValue());
        assertEquals("code: 1, message: User canceled the purchase", posted("ti_store.error").extra.get("error_message"));
    }

    @Test
    public void aPaidPurchaseFailsTheSignatureCheckAndNoOrderIsChecked() throws Exception {
        launch(null);
        signIn("u-1001");
        // A paid purchase whose signature check fails must stop before any order request, so the
        // server log holds no /ti/store/orders line.
        BillingClient.pendingTestPurchase = new Purchase(COURSE, "c2lnbmF0dXJl");
        assertEquals(400, fetch(STORE + "do_in_app_purchase?product_id=ti_course_c_101", null).getStatusCode());
        assertTrue(notifications.stream().anyMatch(n -> n.name.equals("ti_store.error")
                && String.valueOf(n.extra.get("error_message")).endsWith("but signature is bad. Skipping...")));
        assertNull(posted("ti_store.purchase_succeed"));
        assertFalse(server.log().stream().anyMatch(line -> line.contains("/ti/store/orders")));
    }

    @Test
    public void checkOrderSendsTheBodyWithASignedTokenAndReportsWhatTheServiceSays() throws Exception {
        launch(null);
        signIn("u-1001");
        Mod mod = store().mod;
        // The expected body takes SubscriberId from the signed-in user and CourseId from the
        // product id after the course prefix, with underscores as hyphens (ti_course_c_101 gives
        // c-101). It takes PurchasePrice from the formatted price, orderId and purchaseToken as
        // the transaction id and detail, and purchaseTime 0 as the epoch in ISO form.
        JSONObject body = ApiKt.body(mod, new Purchase(COURSE, ""), details("$12.99"));
        assertEquals(new JSONObject("SubscriberId", "u-1001", "CourseId", "c-101", "PurchasePrice", 12.99, "AppTransactionId", "GPA.1",
                "AppTransactionDetail", "t-1", "PurchaseDate", "1970-01-01T00:00:00Z", "Platform", "Android"), body);
        // A bundle product fills BundleId instead, by the same prefix and hyphen rule:
        // ti_bundle_b_1 gives b-1.
        assertEquals("b-1", ApiKt.body(mod, new Purchase(COURSE.replace("ti_course_c_101", "ti_bundle_b_1"), ""), details("$9")).get("BundleId"));

        // A one-element array, because the lambda can capture only an effectively final variable.
        boolean[] valid = new boolean[1];
        ApiKt.checkOrder(mod, body, errorListener, () -> {
            valid[0] = true;
            return Unit.INSTANCE;
        });
        TestSupport.await(() -> valid[0]);
        // Without PurchasePrice the service answers invalid with "No price", and that answer
        // reaches requestFailed.
        body.remove("PurchasePrice");
        ApiKt.checkOrder(mod, body, errorListener, () -> Unit.INSTANCE);
        TestSupport.await(() -> errors.size() == 1);
        assertEquals(new JSONObject("status", "invalid", "message", "No price"), new JSONObject(errors.get(0).getStringValue()));
        // A Mod with the same URL and client id but another secret gets 401, because the service
        // rejects a token signed with that secret.
        Mod other = new Mod();
        other.setOrderWsUrl(mod.getOrderWsUrl());
        other.setHmApiClientId(mod.getHmApiClientId());
        other.setHmApiSecret("another secret of thirty-two bytes or more");
        ApiKt.checkOrder(other, body, errorListener, () -> Unit.INSTANCE);
        TestSupport.await(() -> errors.size() == 2);
        assertEquals(401, errors.get(1).getStatusCode());
        // Each of the three checkOrder calls posts exactly once.
        assertEquals(3, server.log().stream().filter(line -> line.startsWith("POST /ti/store/orders")).count());
    }

    @Test
    public void thePriceIsTheFirstNumberOfTheFormattedPrice() throws Exception {
        // The first number in the formatted price is taken, with currency signs and thousands
        // commas ignored, and a price with no number gives 0: "US$1,299.00" gives 1299 and "Free"
        // gives 0; a delta of 0 demands exact values.
        assertEquals(12.99, ApiKt.price(details("$12.99")), 0);
        assertEquals(9.0, ApiKt.price(details("9 €")), 0);
        assertEquals(1299.0, ApiKt.price(details("US$1,299.00")), 0);
        assertEquals(0.0, ApiKt.price(details("Free")), 0);
    }
}
