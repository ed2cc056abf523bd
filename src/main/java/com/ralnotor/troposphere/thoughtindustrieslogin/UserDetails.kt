package com.ralnotor.troposphere.thoughtindustrieslogin

import android.net.Uri

import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache

import org.jsonmap.JSONObject

/**
 * Gives the callback the subscriber's user record from user_data_url, or null when there is none.
 * A refresh calls back only with a record, so a failed one leaves the stored user as it is.
 */
fun getUserDetails(subscriberId: String, mod: Mod, refresh: Boolean = false, callback: (JSONObject?) -> Unit) {
    CacheRequest(mod.userDataUrl.replace("{{user_id}}", Uri.encode(subscriberId)), object : WebCache.AsyncRequestAdapter() {
        override fun requestFinished(response: CacheResponse) = answer(response.jsonResources)

        override fun requestFailed(response: CacheResponse) = answer(null)

        private fun answer(data: JSONObject?) {
            if (data != null || !refresh) {
                callback(data)
            }
        }
    }).execute()
}
