/*
 * Builds Ad Manager banner views from ad JSON and starts their load, either with its own request
 * that carries custom tags as AdMob network extras or through mod.foresite when that is set. When
 * an owner is given, a Listener on the view reports the load result to it. Views start hidden.
 * destroyAdView releases them, and startLoad replays a request stored in a wrapper's params.
 */
package com.ralnotor.troposphere.googleads.util

import android.os.Bundle
import android.view.View

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.ralnotor.troposphere.ads.AdLoadListener
import com.ralnotor.troposphere.ads.AdViewWrapper
import com.ralnotor.troposphere.googleads.GoogleAdsController
import com.ralnotor.troposphere.utils.Environment

import java.util.HashMap

import org.jsonmap.JSONObject

internal class GoogleAdHandler(controller: GoogleAdsController) :
    AdHelper<AdManagerAdView>(controller) {

    override fun createAdView(
        layoutWidthPx: Int,
        adData: JSONObject?,
        owner: AdLoadListener?
    ): AdManagerAdView? {
        // If the merged data, the unit or the size is missing, the method returns null and creates
        // no view.
        val data = mergeData(adData) ?: return null
        val unit = getUnit(data) ?: return null
        val adSize = getAdSize(data, layoutWidthPx) ?: return null
        val tags = getTags(adMetadata)
        // The current orientation is added to the tags, so it is sent with the request or handed
        // to foresite.
        tags.put("orientation", Environment.env.get("orientation"))
        return AdManagerAdView(controller).apply {
            setAdSizes(AdSize(adSize.width, adSize.height))
            adUnitId = unit
            // The view starts GONE, so it takes no layout space before its ad arrives.
            visibility = View.GONE
            if (mod.foresite == null) {
                loadAd(createPublisherRequest(tags))
            } else {
                mod.foresite!!.requestAd(this, tags)
            }
            // With no owner, no listener is set and nobody hears whether the load succeeded or
            // failed.
            owner?.let {
                adListener = Listener(it, this)
            }
        }
    }

    override fun refreshAd(
        wrapper: AdViewWrapper<AdManagerAdView>?,
        adData: JSONObject?,
        owner: AdLoadListener?
    ) {
        if (adData != null && wrapper != null && owner != null) {
            createAdView(wrapper.layoutWidthPx, adData, owner)
        }
    }

    private fun createPublisherRequest(tags: HashMap<String, Any?>): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        // An empty tag map adds no extras bundle at all.
        if (tags.isNotEmpty()) {
            val extras = Bundle()
            for (key in tags.keys) {
                val value = tags[key]
                // A null value is still put as a null string, so the key is sent; any other value
                // is sent as text, so 3 becomes "3".
                if (value == null) {
                    extras.putString(key, null)
                } else {
                    extras.putString(key, value.toString())
                }
            }
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        return builder.build()
    }


    override fun destroyAdView(v: View) {
        if (v is AdManagerAdView) {
            v.destroy()
        }
    }

    override fun startLoad(wrapper: AdViewWrapper<AdManagerAdView>) {
        val params = wrapper.params
        // Nothing happens when the wrapper has no stored params. The first entry must be an
        // AdManagerAdRequest, or the cast throws.
        if (params == null || params.size == 0) return
        val request = params[0] as AdManagerAdRequest
        wrapper.adView.loadAd(request)
    }
}
