/*
 * Turns billing-library product details into JSON holding id, title, description and price.
 */
package com.ralnotor.troposphere.thoughtindustriesstore

import com.android.billingclient.api.ProductDetails
import com.ralnotor.troposphere.utils.json
import org.jsonmap.JSONObject

internal fun ProductDetails.toJSON(): JSONObject {
    return json(
        "product_id" to productId,
        "title" to title,
        "description" to description,
        "price" to oneTimePurchaseOfferDetails?.formattedPrice,
    )
}
