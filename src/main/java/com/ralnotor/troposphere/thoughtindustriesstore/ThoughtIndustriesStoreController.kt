/*
 * Connects store actions from the web layer to in-app billing for a course and bundle store.
 * handleAction passes each request to BillingManager through nested callbacks: look up the product
 * details, buy, build an order with body, check it with checkOrder, then consume the purchase and
 * answer the listener. The billing manager exists only between app launch and app exit
 * notifications. While it is null, actions do nothing and the listener never gets a response.
 */
package com.ralnotor.troposphere.thoughtindustriesstore

import android.view.View
import com.android.billingclient.api.Purchase
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.thoughtindustriesstore.api.body
import com.ralnotor.troposphere.thoughtindustriesstore.api.checkOrder
import com.ralnotor.troposphere.thoughtindustriesstore.store.BillingManager
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.setResponse
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

@TroposphereController
class ThoughtIndustriesStoreController(navigationManager: NavigationManager) : ModController<View, Mod>(navigationManager), BillingManager.BillingUpdatesListener {

    /**
     * Null outside the launch-to-exit window, so every use goes through a safe call.
     */
    private var billingManager: BillingManager? = null

    override fun init() {
        // Expose the store's course and bundle prefixes to the environment
        Environment.env["ti_store"] = Utils.json(
            "course_prefix", mod.coursePrefix,
            "bundle_prefix", mod.bundlePrefix
        )
    }

    /**
     * Any action other than the two store actions is answered with NOT_FOUND.
     */
    override fun handleAction(action: String, params: JSONObject, sessionTag: Any?, listener: NavigationManager.ActionRequestListener?) {
        when (action) {
            "do_in_app_purchase" -> {
                val productId = params.getString("product_id")
                this.doInAppPurchase(productId, listener)
            }
            "get_products_details" -> {
                val productsIds = params.getJSONArray("products_ids")
                getProductsDetails(productsIds, listener)
            }
            else -> {
                (listener as WebCache.AsyncRequestListener?).setResponse(CacheResponse.NOT_FOUND)
            }
        }
    }

    private fun doInAppPurchase(productId: String, listener: NavigationManager.ActionRequestListener?) {
        // The purchase is consumed and OK is sent only from inside checkOrder's callback, after
        // product lookup, buying and order building have all run.
        billingManager?.getSkuDetails(productId, listener) { productDetails ->
            billingManager?.buy(productDetails, listener) { purchase ->
                val tiOrder = body(this.mod, purchase, productDetails)
                checkOrder(this.mod, tiOrder, listener) {
                    billingManager?.consume(purchase)
                    (listener as WebCache.AsyncRequestListener?).setResponse(CacheResponse.OK)
                }
            }
        }
    }

    private fun getProductsDetails(productIds: JSONArray, listener: NavigationManager.ActionRequestListener? = null) {
        // The response is a JSON array string holding one toJSON object per returned product
        // detail.
        billingManager?.getSkuDetails(productIds, listener) { productsDetails ->
            val productsDetailsJSON = JSONArray(productsDetails.map { it.toJSON() })
            (listener as WebCache.AsyncRequestListener?).setResponse(productsDetailsJSON.toString())
        }
    }

    @NotificationMethod("app.launch", "app.launch_from_background")
    fun onAppLaunch() {
        // A new manager is created on every launch notification, with this controller as its
        // purchase updates listener.
        billingManager = BillingManager(this)
    }

    @NotificationMethod("app.exit", "app.exit_to_background")
    fun onAppExit() {
        // The manager is destroyed before its reference is dropped.
        billingManager?.destroy()
        billingManager = null
    }

    // Billing updates listener
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        // This handles purchases reported outside an action, with no listener. There is one
        // lookup, order check and consume per product ID, so a purchase listing two products is
        // checked and consumed twice.
        purchases.forEach { purchase ->
            purchase.products.forEach { productId ->
                billingManager?.getSkuDetails(productId) { productDetails ->
                    val tiOrder = body(this.mod, purchase, productDetails)
                    checkOrder(this.mod, tiOrder) { billingManager?.consume(purchase) }
                }
            }
        }
    }
}
