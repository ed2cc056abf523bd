/*
 * Holds this module's configuration, filled from the listed config paths by the annotations. The
 * controller picks the HTML or Google handler by whether htmlBannerUrl is null, and builds
 * prestitial and Foresite support only when those sections are present.
 */
package com.ralnotor.troposphere.googleads

import com.ralnotor.troposphere.googleads.util.Foresite
import com.ralnotor.troposphere.interfaces.ConfigInteger
import com.ralnotor.troposphere.interfaces.ConfigJSON
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import org.jsonmap.JSONObject

class Mod {
    @ConfigString(path = "ad_unit_prefix")
    internal var adUnitPrefix: String? = null
		private set

    @ConfigStruct(path = "foresite", isOptional = true)
    internal var foresite: Foresite? = null
		private set

    /**
     * nullIfMissing keeps this null when absent, which selects GoogleAdHandler.
     */
    @ConfigString(path = "html_banner_url", isOptional = true, nullIfMissing = true)
    internal var htmlBannerUrl: String? = null
		private set

    @ConfigJSON(path = "prestitial", isOptional = true)
    var prestitial: JSONObject? = null
		private set

    @ConfigInteger(path = "prestitial.first_launch_prestitial_delay", isOptional = true, multiplier = 1000)
    var prestitialFirstLaunchAdDelay: Int = 0

    @ConfigInteger(path = "prestitial.ad_delay", isOptional = true, multiplier = 1000)
    internal var prestitialAdDelay: Int = 0
}
