/*
 * Builds a store purchase record and submits it to an order web service. body turns a Play Billing
 * purchase and its product details into JSON: the id key and value come from the first product
 * SKU, the price from the formatted price string, and the date is a GMT timestamp. checkOrder
 * posts that JSON with a bearer token and calls the callback only when the reply's status is
 * "valid". Any other reply goes to the error listener.
 */
package com.ralnotor.troposphere.thoughtindustriesstore.api

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.thoughtindustriesstore.Mod
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.setError
import com.ralnotor.troposphere.utils.Utils

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.jsonmap.JSONObject

/**
 * A SKU that starts with the bundle prefix is sent under BundleId, and any other SKU under
 * CourseId.
 */
private fun purchaseTypeFromSku(sku: String, mod: Mod): String = if (sku.startsWith(mod.bundlePrefix)) BUNDLE_ID_PARAM else COURSE_ID_PARAM

private fun courseIdFromSku(sku: String, mod: Mod): String {
    // Both prefixes are removed wherever they occur, and then underscores become hyphens; with a
    // course prefix of "c.", "c.ab_12" becomes "ab-12".
    return sku.replace(mod.coursePrefix, "").replace(mod.bundlePrefix, "").replace('_', '-')
}

fun body(mod: Mod, purchase: Purchase, details: ProductDetails): JSONObject {
    return Utils.json(
        "SubscriberId", Environment.env.search("ti_login.user.haymarket_id"),
        purchaseTypeFromSku(purchase.products.first(), mod), courseIdFromSku(purchase.products.first(), mod),
        "PurchasePrice", details.price(),
        "AppTransactionId", purchase.orderId,
        "AppTransactionDetail", purchase.purchaseToken,
        "PurchaseDate", purchase.formatPurchaseDate(),
        "Platform", PLATFORM,
    )
}

// Extracts the numeric part of the localized one-time price, 0.0 if none is found
fun ProductDetails.price(): Double {
    // The lazy lead skips currency symbols, and group 1 takes the digits with an optional dot and
    // then comma, so "£12.99" gives "12.99".
    val matcher = Regex(".*?([0-9]+\\.?,?[0-9]*).*").find(oneTimePurchaseOfferDetails?.formattedPrice ?: "")
    return matcher?.groups?.get(1)?.value?.let {
        // Parsing uses the default locale's separators, so a comma group's value depends on that
        // locale.
        DecimalFormat.getInstance().parse(it)!!
    }?.toDouble() ?: 0.0
}

fun Purchase.formatPurchaseDate(): String {
    // The English locale fixes the digits, and GMT makes the literal 'Z' correct; a purchaseTime
    // of 0 formats as "1970-01-01T00:00:00Z".
    return SimpleDateFormat(FORMAT_FROM_API_RESPONSE, Locale.ENGLISH).also {
        it.timeZone = TimeZone.getTimeZone("GMT")
    }.format(Date(purchaseTime))
}

fun checkOrder(mod: Mod, body: JSONObject, errorListener: NavigationManager.ActionRequestListener? = null, callback: () -> Unit) {
    CacheRequest(
        mod.orderWsUrl,
        object : WebCache.AsyncRequestAdapter() {
            override fun requestFailed(response: CacheResponse) {
                errorListener.setError(response)
            }

            override fun requestFinished(response: CacheResponse) {
                try {
                    // A missing status or a non-JSON body throws, and the empty catch lets it fall
                    // through to the error report.
                    if (response.jsonResources.getString("status") == "valid") {
                        callback()
                        return
                    }
                } catch (e: Exception) {
                }
                errorListener.setError(response.stringValue)
            }
        },
        body.bytes,
        CONTENT_TYPE,
    ).apply {
        // A new token is made for each request, so it is never reused past its expiry.
        addRequestHeader("Authorization", "Bearer " + generateToken(mod))
    }.execute()
}


private const val BUNDLE_ID_PARAM = "BundleId"

private const val COURSE_ID_PARAM = "CourseId"

private const val CONTENT_TYPE = "application/json"

private const val PLATFORM = "Android"

private const val FORMAT_FROM_API_RESPONSE = "yyyy-MM-dd'T'HH:mm:ss'Z'"
