/*
 * Keeps one shared record of subscription state per store and publishes the winning state into
 * Environment.env under "products", persisting it to private SharedPreferences. Controllers
 * register for stores with addStore, then report results through updateSubscription, which stores
 * each report by controller class name and decides which report becomes the store's product.
 * setEnvProduct copies the chosen report, adds formatted dates, and only writes and posts
 * "subscription.changed" and "background_update.begin" when it differs from the current value.
 * getInstance resets all registrations and reports whenever a different activity asks for the
 * instance, then reloads persisted products.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsonmap.JSONObject;

public class ProductManager {
    private static final String PRODUCTS_KEY = "products";
    private static final String PREFERENCES_KEY = "subscription_manager";
    private static final String TAG = "prod_manager";

    /**
     * Reports per store, each a JSON object keyed by the reporting controller's simple class name.
     */
    private final JSONObject info = Utils.json();
    /**
     * Controllers per store in registration order; that order decides which active report wins.
     */
    private final HashMap<String, ArrayList<Controller<?>>> stores = new HashMap<>();
    private TroposphereActivity activity;

    private ProductManager() {
        this.restoreProducts();
    }

    /**
     * Replaces the in-memory products with the persisted JSON, or an empty object when nothing was
     * saved.
     */
    private void restoreProducts() {
        Environment.env.put(PRODUCTS_KEY, new JSONObject(prefs().getString(PRODUCTS_KEY, "{}")));
    }

    private void clear(TroposphereActivity activity) {
        this.stores.clear();
        this.info.clear();
        this.activity = activity;
        this.restoreProducts();
    }

    private void setEnvProduct(String product, JSONObject newSub) {
        if (newSub == null) {
            newSub = Utils.mapFromArray("is_active", false);
        }

        // The caller's object is kept only for logging; all edits go to the deep copy so the
        // caller's report is not changed.
        JSONObject original = newSub;
        newSub = Utils.deepCopy(newSub);

        // Dates are stored in seconds and multiplied to milliseconds for formatting, e.g. 60
        // becomes 60000; missing or non-positive values get no formatted field.
        if (newSub.optLong("start_date", -1) > 0) {
            newSub.put("start_date_formatted", Utils.formatDate(newSub.getLong("start_date") * 1000));
        }

        if (newSub.optLong("end_date", -1) > 0) {
            newSub.put("end_date_formatted", Utils.formatDate(newSub.getLong("end_date") * 1000));
        }

        JSONObject products = Environment.env.optJSONObject(PRODUCTS_KEY);
        if (products == null) {
            products = new JSONObject();
            Environment.env.put(PRODUCTS_KEY, products);
        }

        // Nothing is written or posted when the new state matches the stored one, so repeated
        // identical reports cause no notifications.
        if (isNewSubDifferent(newSub, products.optJSONObject(product))) {
            setProduct(product, newSub);
            NotificationCenter.postNotification("subscription.changed", "subscription", newSub, "product", product, "subscription_state", newSub.get("subscription_state"));
            NotificationCenter.postNotification("background_update.begin");
            TropoLogger.i(TAG, "added new product: %s->%s, all products: %s", product, original, products);
        }
    }

    private void setProduct(String product, JSONObject subscription) {
        JSONObject products = Environment.env.optJSONObject(PRODUCTS_KEY);

        if (products == null) {
            products = new JSONObject();
            Environment.env.put(PRODUCTS_KEY, products);
        }

        // Updates the in-memory copy, then merges into a fresh read of the persisted JSON so other
        // stores' saved entries survive; apply() writes asynchronously.
        products.put(product, subscription);
        JSONObject json = new JSONObject(prefs().getString(PRODUCTS_KEY, "{}"));
        json.put(product, subscription);
        prefs().edit().putString(PRODUCTS_KEY, json.toString()).apply();
    }

    /**
     * Compares only keys present in sub1, so extra keys held only by sub2 never count as a
     * difference.
     */
    private boolean isNewSubDifferent(JSONObject sub1, JSONObject sub2) {
        if (sub2 == null) {
            TropoLogger.d(TAG, "different: sub2 is null");

            return true;
        }

        for (String key : sub1.keySet()) {
            Object value1 = sub1.get(key);
            Object value2 = sub2.get(key);

            if (!((value1 == null && value2 == null) || (value1 != null && value2 != null))) {
                TropoLogger.d(TAG, "different: %s -> %s -> %s", key, value1, value2);

                return true;
            }

            if (value1 != null && !value1.equals(value2)) {
                TropoLogger.d(TAG, "different: %s -> %s -> %s", key, value1, value2);

                return true;
            }
        }

        return false;
    }

    private static SharedPreferences prefs() {
        return BaseApp.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public static ProductManager getInstance(TroposphereActivity activity) {
        // Compares by reference; any other activity instance drops every store registration and
        // report before the instance is returned.
        if (InstanceHolder.manager.activity != activity) {
            InstanceHolder.manager.clear(activity);
        }

        return InstanceHolder.manager;
    }

    private static final class InstanceHolder {
        /**
         * Created on first access to the holder class, which happens inside getInstance.
         */
        public static final ProductManager manager = new ProductManager();
    }

    public void addStore(Controller<?> controller, List<String> stores) {
        for (String store : stores) {
            ArrayList<Controller<?>> controllers = this.stores.computeIfAbsent(store, k -> new ArrayList<>());

            // A store that already holds this controller is skipped.
            if (controllers.contains(controller)) {
                continue;
            }

            controllers.add(controller);
        }
    }

    /**
     * Reports for unregistered stores are ignored. The first registered controller with an active
     * report wins; an inactive report is published only when every registered controller has
     * reported and none is active.
     */
    public void updateSubscription(Controller<?> controller, String store, JSONObject sub) {
        ArrayList<Controller<?>> storeControllers = stores.get(store);
        if (storeControllers == null) {
            return;
        }

        JSONObject subscriptions = info.optJSONObject(store);

        if (subscriptions == null) {
            subscriptions = new JSONObject();
            info.put(store, subscriptions);
        }

        subscriptions.put(controller.getClass().getSimpleName(), sub);
        // Becomes false as soon as any registered controller has not reported yet.
        boolean storeInfoUpdated = true;

        for (Controller<?> storeController : storeControllers) {
            JSONObject storeSub = subscriptions.optJSONObject(storeController.getClass().getSimpleName());
            if (storeSub == null) {
                storeInfoUpdated = false;
            } else if (storeSub.optBoolean("is_active", false)) {
                setEnvProduct(store, storeSub);
                return;
            }
        }

        if (!sub.optBoolean("is_active") && storeInfoUpdated) {
            setEnvProduct(store, sub);
        }
    }

    /**
     * Returns the token of the first registered controller, in registration order, whose report is
     * active and carries a token; otherwise null.
     */
    public String getServerStoreSubscriptionToken(String store) {
        ArrayList<Controller<?>> storeControllers = stores.get(store);
        if (storeControllers == null) {
            return null;
        }

        JSONObject storeInfo = info.optJSONObject(store);
        if (storeInfo == null) {
            return null;
        }

        for (Controller<?> controller : storeControllers) {
            JSONObject subscription = storeInfo.optJSONObject(controller.getClass().getSimpleName());

            if (subscription == null) {
                continue;
            }

            boolean isActive = subscription.optBoolean("is_active", false);
            String token = subscription.optString("server_store_subscription_token", null);

            if (token != null && isActive) {
                return token;
            }
        }

        return null;
    }
}
