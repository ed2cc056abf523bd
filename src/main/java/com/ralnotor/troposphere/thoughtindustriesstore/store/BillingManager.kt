package com.ralnotor.troposphere.thoughtindustriesstore.store

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.tabersstore.billing.Security
import com.ralnotor.troposphere.thoughtindustriesstore.ThoughtIndustriesStoreController
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.setError
import com.ralnotor.troposphere.utils.setResponse

import java.io.IOException

import org.jsonmap.JSONArray

/**
 * Manages all the interactions with the Google Play Store.
 */
class BillingManager(private val controller: ThoughtIndustriesStoreController) : PurchasesUpdatedListener {

    /** Purchase actions which will be invoked after corresponding purchase has succeeded. */
    private var purchaseCallback: ((Purchase) -> Unit)? = null

    /** Used to report about purchase errors. */
    private var purchaseErrorListener: NavigationManager.ActionRequestListener? = null

    /** Current purchases made in the app (e.g. when user made a purchase and then came back to
     * the app). */
    private val purchases = ArrayList<Purchase>()

    /** Response code of the last billing service setup. */
    private var billingClientResponseCode = -1

    /** Google Play Billing object which holds all functions for billing operations. */
    var billingClient: BillingClient? = null

    /** Checks if the client is connected to the billing service. */
    private var isConnected = false

    init {
        // Play Billing refuses to build a client without enablePendingPurchases.
        billingClient = BillingClient.newBuilder(controller.activity as Context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // Purchases already owned are loaded only after a successful setup, so the controller
        // receives them at startup.
        startServiceConnection { queryPurchases() }
    }

    /** Queries all the current purchases in the app. */
    private fun queryPurchases() {
        executeServiceRequest {
            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            billingClient!!.queryPurchasesAsync(queryPurchasesParams) { result, purchases ->
                onQueryPurchasesFinished(result, purchases)
            }
        }
    }

    /** Handles the completion of the purchase flow.
     * @param result info about the outcome of the flow.
     * @param purchases a list of updated purchases.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        val responseCode = result.responseCode
        // The callback is copied and cleared first, so it fires for at most one result; updates
        // arriving later, such as a pending purchase completing, reach only the controller.
        val callback = purchaseCallback

        // Clean one-time callback.
        purchaseCallback = null

        // OK response means there are available purchases which should be handled.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // A null list is treated as empty.
            purchases.orEmpty().forEach { purchase ->
                if (handlePurchase(purchase) && callback != null) {
                    NotificationCenter.postNotification("ti_store.purchase_succeed")
                    callback(purchase)
                    // Returning here skips the controller update and the error reporting below,
                    // and purchases later in this list are not passed to handlePurchase.
                    return
                }
            }

            // Reached when no callback is waiting or no purchase verified; the whole stored list
            // is passed, not just this update.
            controller.onPurchasesUpdated(this.purchases)
        }

        postError(result)
        setResponse(purchaseErrorListener, errorResponse(result))
    }

    /**
     * Starts buying flow for selected SKU.
     *
     * @param details the single SKU's details to be purchased.
     * @param callback purchase callback.
     */
    fun buy(details: ProductDetails, errorListener: NavigationManager.ActionRequestListener?, callback: (Purchase) -> Unit) {
        // Stored before the connection is checked so they are in place when onPurchasesUpdated
        // runs; calling buy again before then replaces both.
        this.purchaseCallback = callback
        this.purchaseErrorListener = errorListener

        executeServiceRequest {
            val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .build()

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productDetailsParams))
                .build()

            billingClient?.launchBillingFlow(controller.activity as Activity, billingFlowParams)
        }
    }

    /** Disconnects [billingClient]. */
    fun destroy() {
        if (billingClient?.isReady == true) {
            billingClient!!.endConnection()
            billingClient = null
        }
    }

    /**
     * Obtains a [ProductDetails] by the single [sku] from the Play console.
     *
     * @param sku the single product's SKU to be queried.
     * @param listener request error listener.
     * @param callback a callback which will handle the result ProductDetails.
     */
    fun getSkuDetails(sku: String, listener: NavigationManager.ActionRequestListener? = null, callback: (ProductDetails) -> Unit) {
        executeServiceRequest {

            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

            val queryProductDetails = QueryProductDetailsParams.newBuilder()
                .setProductList(listOf(product))

            billingClient!!.queryProductDetailsAsync(queryProductDetails.build()) { result, skuDetailsList ->
                // Process the result.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // A single product id should return exactly one result; any other count,
                    // including zero for an unknown id, is reported as not found with status 400.
                    if (skuDetailsList.size == 1) {
                        callback(skuDetailsList[0])
                    } else {
                        val message = "Requested product was not found: $sku"
                        postError(message)
                        setError(listener, controller.mod.lang.noValidProducts, 400)
                    }
                } else {
                    postError(result)
                    setResponse(listener, errorResponse(result))
                }
            }
        }
    }

    /**
     * Obtains [ProductDetails] by the list of [skus] from the Play console.
     *
     * @param skus list of the products' SKUs to be queried.
     * @param listener request error listener.
     * @param callback a callback which will handle the result ProductDetails list.
     */
    fun getSkuDetails(skus: JSONArray, listener: NavigationManager.ActionRequestListener? = null, callback: (List<ProductDetails>) -> Unit) {
        executeServiceRequest {
            val queryProductDetails = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    skus.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it.toString()).setProductType(BillingClient.ProductType.INAPP).build() }
                )

            billingClient!!.queryProductDetailsAsync(queryProductDetails.build()) { result, skuDetailsList ->
                // Process the result.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Only an empty result is an error; if some ids are unknown, the callback
                    // receives fewer products than were requested.
                    if (skuDetailsList.isEmpty()) {
                        setError(listener, controller.mod.lang.noValidProducts, 400)
                    } else {
                        callback(skuDetailsList)
                    }
                } else {
                    postError(result)
                    setResponse(listener, errorResponse(result))
                }
            }
        }
    }

    /**
     * Creates CacheResponse based on response info obtained during network request.
     *
     * @param result response info
     * @return Cache response
     */
    private fun errorResponse(result: BillingResult): CacheResponse {
        // The billing debug message is wrapped as an "error" JSON field, and the status is always
        // 400 whatever the billing code.
        val response = CacheResponse.jsonResponse(Utils.json("error", result.debugMessage))
        response.setStatusCode(400)
        return response
    }

    /**
     * Handles the purchase and saves in the purchases list in case of success.
     *
     * @param purchase purchase object.
     * @return either purchase was handled.
     */
    private fun handlePurchase(purchase: Purchase): Boolean {
        // Purchases that fail verification are reported and never stored, so neither the callback
        // nor the controller sees them.
        if (!purchase.isSignatureValid()) {
            postError("Got a purchase: $purchase; but signature is bad. Skipping...")
            return false
        }

        Log.d(TAG, "Got a verified purchase: $purchase")
        purchases.add(purchase)

        return true
    }

    /**
     * Handles the purchase query result by saving the purchases.
     *
     * @param billingResult billing result information for the executed query.
     * @param purchaseList list of the purchases.
     */
    private fun onQueryPurchasesFinished(billingResult: BillingResult, purchaseList: List<Purchase>) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit.
        if (billingClient == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            val debugMessage = billingResult.debugMessage
            postError(debugMessage)
            return
        }

        // Clearing first makes the list match what Play reports now. handlePurchase does not check
        // for duplicates, so this also drops any repeats added by purchase updates.
        purchases.clear()
        purchaseList.forEach { handlePurchase(it) }
        controller.onPurchasesUpdated(purchases)
    }

    /** Enables connection to Google Play billing service. */
    private fun startServiceConnection(action: () -> Unit) {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isConnected = true
                    action()
                } else {
                    postError(billingResult)
                }

                // Recorded for every setup result, not only a successful one.
                billingClientResponseCode = billingResult.responseCode
            }

            override fun onBillingServiceDisconnected() {
                // Only the flag is reset; the next executeServiceRequest reconnects before running
                // its action.
                isConnected = false
            }
        })
    }

    /**
     * Actions to GoogleBilling were performed in the following manner:
     * + check if billing service is connected
     * + in case of connection, perform queried action
     * + otherwise: start connection, reschedule initial action in callback.
     *
     * @param action action to be performed.
     */
    private fun executeServiceRequest(action: Runnable) {
        // The lambda here is a () -> Unit, so this calls the overload below rather than itself.
        executeServiceRequest { action.run() }
    }

    private fun executeServiceRequest(action: () -> Unit) {
        // When setup fails, the action never runs and only a ti_store.error notification is
        // posted. Listeners passed to the request get no response.
        if (isConnected) {
            action()
        } else {
            // If billing service was disconnected, try to connect again.
            startServiceConnection(action)
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     *
     * Note: It's strongly recommended to perform such check on your backend since hackers can
     * replace this method with "constant true" if they decompile/rebuild your app.
     *
     */
    private fun Purchase.isSignatureValid(): Boolean {
        return try {
            Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, originalJson, signature)
        } catch (e: IOException) {
            false
        }
    }

    /** Marks the product as consumed (for products which can be bought multiple times). */
    fun consume(purchase: Purchase) {
        executeServiceRequest {
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            // The consume result is ignored.
            billingClient?.consumeAsync(consumeParams) { _, _ -> }
        }
    }

    private fun postError(result: BillingResult) {
        // Produces text such as "code: 3, message: <debug message>".
        postError("code: ${result.responseCode}, message: ${result.debugMessage}")
    }

    private fun postError(error: String) {
        NotificationCenter.postNotification("ti_store.error", "error_message", error)
    }

    interface BillingUpdatesListener {
        /**
         * Handles a new list of purchases.
         *
         * @param purchases list of updated purchases.
         */
        fun onPurchasesUpdated(purchases: List<Purchase>) {}
    }
}

private const val TAG = "BillingManager"

/** Public key used to verify purchase signatures. */
private val BASE_64_ENCODED_PUBLIC_KEY: String = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
