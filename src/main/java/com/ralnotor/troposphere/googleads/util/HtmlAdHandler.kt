/*
 * Builds HTML banner views. It fetches a template from mod.htmlBannerUrl through the cache,
 * renders it with the ad's tags, unit and metadata, and loads the HTML into an HtmlView. The view
 * is returned at once and filled in later, when the fetch completes. Only then is the owner told
 * of success.
 */
package com.ralnotor.troposphere.googleads.util

import android.view.View
import android.view.ViewGroup

import com.ralnotor.troposphere.ads.AdLoadListener
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.googleads.GoogleAdsController
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.views.HtmlView

import org.jsonmap.JSONObject

internal class HtmlAdHandler(controller: GoogleAdsController) :
    AdHelper<HtmlView>(controller) {

    override fun createAdView(
        layoutWidthPx: Int,
        adData: JSONObject?,
        owner: AdLoadListener?
    ): HtmlView {
        val adView = HtmlView(controller)
        // This callback runs once the template is fetched. No failure handler is given, so the
        // owner hears only of success.
        val request = CacheRequest(mod.htmlBannerUrl) { cacheResponse ->
            val template = cacheResponse.stringValue
            showAd(adData, template, adView)
            owner?.onAdLoadSuccess(adView)
        }
        request.tag = controller.tag
        request.execute()
        adData?.let {
            // Without a size, the view is returned with its layout params left unchanged.
            val adSize = getAdSize(adData, layoutWidthPx) ?: return adView
            // Ad sizes are in dp and are converted to pixels here.
            adView.layoutParams = ViewGroup.LayoutParams(
                Utils.dp2px(adSize.width),
                Utils.dp2px(adSize.height)
            )
        }
        return adView
    }

    private fun showAd(adData: JSONObject?, template: String, adView: HtmlView) {
        val data = Utils.json(
            "ad_tags", getTags(adData),
            "ad_unit", getUnit(adData),
            "ad_meta", adData
        )
        val html = controller.renderTemplate(template, data)
        // The template URL also serves as the base URL, so relative links in the rendered HTML
        // resolve against it.
        adView.loadDataWithBaseUrl(mod.htmlBannerUrl, html)
    }

    override fun destroyAdView(view: View) {
        if (view is HtmlView) {
            view.destroy()
        }
    }
}
