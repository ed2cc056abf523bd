/*
 * Routes page metadata, app messages and actions to the ad code. init picks a handler by whether
 * the config has an HTML banner URL, registers it as the manager's ad handler, and creates a
 * prestitial helper only when prestitial config exists. handleMetadata asks Foresite for tags
 * before passing the same metadata to the handler, so a tag fetch is already pending when ads are
 * requested. The handler's stored ad metadata is the base that load extends with message fields.
 */
package com.ralnotor.troposphere.googleads

import android.view.View
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.googleads.util.AdHelper
import com.ralnotor.troposphere.googleads.util.GoogleAdHandler
import com.ralnotor.troposphere.googleads.util.HtmlAdHandler
import com.ralnotor.troposphere.googleads.util.PrestitialAdHelper
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import org.jsonmap.JSONObject

@TroposphereController
class GoogleAdsController(navManager: NavigationManager) : ModController<View, Mod>(navManager) {
    /**
     * Assigned in init; any method reached before init throws on this field.
     */
    private lateinit var adHelper: AdHelper<*>
    private var prestitialAdHelper: PrestitialAdHelper? = null

    override fun init() {
        adHelper = if (mod.htmlBannerUrl == null) {
            GoogleAdHandler(this)
        } else {
            HtmlAdHandler(this)
        }
        manager.adHandler = adHelper
        if (mod.prestitial != null) {
            prestitialAdHelper = PrestitialAdHelper(this)
        }
    }

    override fun handleMetadata(metadata: JSONObject, url: String) {
        mod.foresite?.requestTags(metadata)
        adHelper.handleAds(metadata)
    }

    override fun handleJump(response: CacheResponse): Boolean {
        super.handleJump(response)
        // The prestitial helper is told of each jump, and the result is false whatever the
        // superclass returned.
        prestitialAdHelper?.onJump()
        return false
    }

    @NotificationMethod("google_ads.load")
    fun load(appMessage: NotificationCenter.AppMessage) {
        val metadata = Utils.deepCopy(adHelper.adMetadata)
        Utils.merge(metadata, appMessage.extra)
        adHelper.loadAd(metadata)
    }

    @NotificationMethod("google_ads.hide")
    fun hide() {
        manager.layoutManager.clearDockableViews()
    }

    override fun handleAction(action: String, params: JSONObject, sessionTag: Any?, listener: NavigationManager.ActionRequestListener?) {
        // Tag requests get an empty JSON object when no foresite config exists; otherwise Foresite
        // answers now or once its pending fetch ends. Unknown actions get NOT_FOUND.
        if ("get_foresite_tags" == action) {
            if (mod.foresite == null) {
                CacheResponse.jsonResponse("{}").notifyListener(listener)
            } else	{
                mod.foresite?.getTags(listener, params)
            }
        } else if ("hide_ads" == action) {
            hide()
            CacheResponse.OK.notifyListener(listener)
        } else {
            CacheResponse.NOT_FOUND.notifyListener(listener)
        }
    }
}
