package com.ralnotor.troposphere.googleads.util

import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.Utils
import org.jsonmap.JSONObject

/**
 * The ad targeting key/values: the user's (env google_ads.tags), the page's Foresite tags (env
 * foresite_ad_tags), then the "tags" of the ad's metadata; later ones win.
 */
fun getTags(meta: JSONObject?): JSONObject {
    val tags = JSONObject()
    for (source in listOf(Environment.env.search("google_ads.tags"), Environment.env["foresite_ad_tags"], meta?.get("tags"))) {
        if (source is JSONObject) {
            tags.putAll(source)
        }
    }
    return tags
}

/** Merges from (when there is one) into into. */
fun mergeIfNotNull(from: JSONObject?, into: JSONObject) {
    if (from != null) {
        Utils.merge(into, from)
    }
}
