/*
 * Fetches ad targeting entries from a web service keyed by the page's "ad_smap" value and feeds
 * them into ad requests. While a fetch is pending, requestAd only records views and getTags queues
 * listeners. When the fetch ends, whether it succeeds or fails, every recorded view is loaded and
 * queued listeners are answered. Each returned entry matches one ad by width and height and is
 * removed once used. A successful fetch with entries schedules another fetch ten minutes later,
 * and only such timed fetches post a refresh notification.
 */
package com.ralnotor.troposphere.googleads.util

import android.os.Bundle
import android.text.format.DateUtils
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.googleads.GoogleAdsController
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

class Foresite(val controller: GoogleAdsController): WebCache.AsyncRequestAdapter() {
    private val adViews = HashMap<AdManagerAdView, JSONObject>()
    private val tagListeners = HashMap<NavigationManager.ActionRequestListener, JSONObject>()
    private var request: CacheRequest? = null
    private lateinit var smap: String
    private var ads: JSONArray? = null
    private var timestamp: Long = 0
    private var refresh: Boolean = false

    @ConfigString(path = "foresite.api_key")
    lateinit var apiKey: String

    @ConfigString(path = "foresite.ws_url")
    lateinit var wsUrl: String

    fun requestTags(meta: JSONObject) {
        clear()
        refresh = false
        // Without "ad_smap" no fetch starts and ads stays null, so later ads get only their own
        // tags.
        smap = meta.optString("ad_smap", null) ?: return
        refresh()
    }

    private fun refresh() {
        // A pending fetch is cancelled so only the newest one delivers results.
        request?.cancel()
        timestamp = System.currentTimeMillis()
        val req = CacheRequest(getRequestUrl(), this)
        req.addRequestHeader("Authorization", apiKey)
        req.tag = controller.tag
        request = req.execute()
    }

    private fun getRequestUrl(): String {
        // The "{{smap}}" placeholder in the configured URL takes the smap value, and a "cid"
        // parameter is appended only when the environment holds that login value.
        var url = wsUrl.replace("{{smap}}", smap, false)
        val uid = Environment.env.searchString("haymarket_login.npi_sha256") ?: return url
        return "$url&cid=$uid"
    }

    fun clear(): Foresite {
        adViews.clear()
        Environment.env.remove("foresite_ad_tags")
        ads = null
        return this
    }

    fun requestAd(adView: AdManagerAdView, adTags: JSONObject) {
        adViews[adView] = adTags
        if (request != null) {
            return
        }
        requestAdInternal(adView, adTags)
    }

    private fun requestAdInternal(adView: AdManagerAdView, adTags: JSONObject) {
        val tags = getTags(adView, adTags)
        controller.logf("adRequest -> size: " + adView.adSize + ", tags: " + tags)

        val adBuilder = AdManagerAdRequest.Builder()
        val bundle = Bundle()
        // Null tag values are dropped and the rest are stringified into the AdMob network extras
        // bundle.
        for ((key, value) in tags) {
            if (value != null) {
                bundle.putString(key, value.toString())
            }
        }
        adBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
        adView.loadAd(adBuilder.build())
    }

    private fun getTags(adView: AdManagerAdView, adTags: JSONObject): JSONObject {
        return getTags(adView.adSize!!.width, adView.adSize!!.height, adTags)
    }

    private fun getTags(width: Int, height: Int, adTags: JSONObject?): JSONObject {
        val tags = Utils.deepCopy(adTags)
        // Takes the first entry whose w and h equal the ad size and adds its asid, price and
        // brand, plus the cid value, to a copy of the base tags. The entry is removed so no other
        // ad of that size reuses it, and breaking right after the removal stops the loop from
        // continuing over the changed array.
        for (o in ads ?: emptyList<Any>()) {
            if (o !is JSONObject) {
                continue
            }
            if (width == o.optInt("w") && height == o.optInt("h")) {
                ads?.remove(o)
                tags.putAll(Utils.json(
                        "asid", o["asid"],
                        "price", o["price"],
                        "brand", o["brand"],
                        "cid", Environment.env.search("haymarket_login.npi_sha256")
                ))
                break
            }
        }
        return tags
    }

    fun getTags(listener: NavigationManager.ActionRequestListener?, params: JSONObject) {
        // With no fetch pending, the listener is answered at once; a null listener during a fetch
        // is dropped.
        if (request == null) {
            notifyListener(listener, params)
        } else if (listener != null) {
            tagListeners[listener] = params
        }
    }

    private fun notifyListener(listener: NavigationManager.ActionRequestListener?, params: JSONObject) {
        CacheResponse.jsonResponse(getTags(params.getInt("width"), params.getInt("height"), null)).notifyListener(listener)
    }

    override fun requestFailed(response: CacheResponse?) {
        // On failure, ads keeps whatever value it had, so pending views still load, with leftover
        // entries or none.
        request = null
        requestAds()
    }

    override fun requestFinished(response: CacheResponse) {
        request = null
        ads = response.jsonResources.getJSONArray("ads")
        // Read before requestAds, which uses up the entries.
        val adsReturned = !ads!!.isEmpty()
        requestAds()
        if (adsReturned) {
            refreshAfter10Min()
        }
        if (refresh) {
            NotificationCenter.postNotification("google_ads.foresite_tags_refreshed")
        }
    }

    private fun refreshAfter10Min() {
        val capturedTS = timestamp
        controller.postDelayed({
            // Compares against the timestamp saved when the refresh was scheduled, so a fetch
            // started in between cancels this refresh.
            if (capturedTS == timestamp) {
                refresh = true
                refresh()
            }
        }, 10 * DateUtils.MINUTE_IN_MILLIS)
    }

    private fun requestAds() {
        for ((adView, adTags) in adViews) {
            requestAdInternal(adView, adTags)
        }
        for ((listener, params) in tagListeners) {
            notifyListener(listener, params)
        }
        // Listeners are answered once and then dropped; views stay recorded for the next fetch.
        tagListeners.clear()
    }
}
