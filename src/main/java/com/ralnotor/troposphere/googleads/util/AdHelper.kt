/*
 * Base for the ad handlers. On creation and on each return from background it refreshes the
 * country code and advertising id. handleAds stores a page's "ad" object and loadAd docks an
 * AdContainer at the requested position, while subclasses build the actual view through
 * createAdView, using getUnit and getAdSize. The modal flag read in handleAds decides which dock
 * set later loads use.
 */
package com.ralnotor.troposphere.googleads.util

import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.ads.AdHandler
import com.ralnotor.troposphere.ads.AdLoadListener
import com.ralnotor.troposphere.ads.AdViewSize
import com.ralnotor.troposphere.ads.AdViewWrapper
import com.ralnotor.troposphere.core.LayoutManager.DOCKABLE_POSITION
import com.ralnotor.troposphere.googleads.GoogleAdsController
import com.ralnotor.troposphere.googleads.Mod
import com.ralnotor.troposphere.utils.ControllerDelegate
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.views.AdContainer
import org.jsonmap.JSONObject

abstract class AdHelper<T: View>(controller: GoogleAdsController) : ControllerDelegate<GoogleAdsController>(controller), AdHandler<AdViewWrapper<T>> {
    var adMetadata: JSONObject? = null
    private var modalMode: Boolean = false
    val mod: Mod = controller.mod

    init {
        refresh()
    }

    @NotificationMethod("app.launch_from_background")
    fun refresh() {
        Utils.refreshCountryCode()

        // Lookup failures are swallowed, leaving any earlier "advertising_id" in the environment.
        try {
            Environment.env.put("advertising_id", AdvertisingIdClient.getAdvertisingIdInfo(BaseApp.getInstance()).id)
        } catch (e: Exception) {
            /* ignore */
        }
        
    }

    fun handleAds(metadata: JSONObject) {
        // Reset before the check so a page without ads does not leave modal mode set for later
        // loads.
        modalMode = false
        val ad = metadata.optJSONObject("ad")
        if (ad == null) {
            controller.hide()
        } else {
            adMetadata = ad
            modalMode = manager.layoutManager.isModalMode
            loadAd(adMetadata ?: return)
        }
    }

    private fun getAdPosition(data: JSONObject?): DOCKABLE_POSITION? {
        val position = data?.optString("position", null)
        // Missing or "none" means no ad; "top" docks at the top and every other value at the
        // bottom.
        if (position == null || position == "none") {
            return null
        }
        return if (position == "top") DOCKABLE_POSITION.TOP else DOCKABLE_POSITION.BOTTOM
    }

    override fun getAdView(data: JSONObject?, owner: AdLoadListener?, layoutWidthPx: Int): AdViewWrapper<T>? {
        val adView = createAdView(layoutWidthPx, data, owner) ?: return null
        val adWrapper = AdViewWrapper(adView)
        adWrapper.layoutWidthPx = layoutWidthPx
        return adWrapper
    }

    abstract fun createAdView(layoutWidthPx: Int, adData: JSONObject?, owner: AdLoadListener?): T?

    fun loadAd(data: JSONObject) {
        // Only the stored adMetadata object reuses the docked container and asks it for a new ad;
        // any other object gets a fresh container docked in its place.
        val position = getAdPosition(data) ?: return
        val layoutManager = manager.layoutManager
        var adContainer = if (data === adMetadata) layoutManager.getDockableView(position, modalMode) as AdContainer? else null
        if (adContainer == null) {
            adContainer = AdContainer(activity, this, data)
            layoutManager.setDockableView(adContainer, position, modalMode)
        } else {
            adContainer.requestAd()
        }
        // A present "refresh_time" must be an Int or the cast throws; it becomes the container's
        // refresh interval.
        val refreshTime = data["refresh_time"] as Int?
        if (refreshTime != null) {
            adContainer.setRefreshInterval(refreshTime)
        }
    }

    fun mergeData(meta: JSONObject?): JSONObject? {
        // Null only when both sources are null; adMetadata goes into the result first and meta
        // second.
        if (meta == null && adMetadata == null) {
            return null
        }
        val merged = JSONObject()
        mergeIfNotNull(adMetadata, merged)
        mergeIfNotNull(meta, merged)
        return merged
    }

    /**
     * No metadata gives the prefix; an "ad_unit_suffix" is appended to it, e.g. prefix "/1/app"
     * and suffix "_top" give "/1/app_top"; otherwise "ad_unit" is used, or the prefix if that is
     * absent.
     */
    protected fun getUnit(metadata: JSONObject?): String? {
        return if (metadata == null) {
            mod.adUnitPrefix
        } else {
            val suffix = metadata["ad_unit_suffix"] as String?
            if (suffix != null) {
                mod.adUnitPrefix!! + suffix
            } else {
                metadata.optString("ad_unit", mod.adUnitPrefix)
            }
        }
    }

    protected fun getAdSize(data: JSONObject, layoutWidthPx: Int): AdViewSize? {
        // An explicit "size" wins; otherwise the widest "WxH" entry fitting the layout width in dp
        // is chosen, the taller one on equal width. E.g. 320x50, 300x250 and 728x90 at 360 dp: 728
        // is skipped and 320 beats 300, giving 320x50. If nothing fits, the result is null.
        var adSize = data["size"] as AdViewSize?
        if (adSize == null) {
            val sizes = data.optJSONArray("sizes") ?: return null

            val widthDp = Utils.px2dpx(layoutWidthPx)
            for (i in 0 until sizes.size) {
                val sizeParts = sizes.getString(i).split("x".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val width = Integer.parseInt(sizeParts[0])
                if (width <= widthDp) {
                    val height = Integer.parseInt(sizeParts[1])
                    if (adSize == null || adSize.width < width || adSize.width == width && adSize.height < height) {
                        adSize = AdViewSize(width, height)
                    }
                }
            }
        }
        return adSize

    }

    override fun getBigAdSize(): AdViewSize? {
        return AdViewSize(728, 90)
    }
}
