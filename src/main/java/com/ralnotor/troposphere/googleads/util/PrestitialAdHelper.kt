/*
 * Shows a full-screen Ad Manager interstitial, configured by mod.prestitial, after a jump or when
 * the app comes back from background. The activity's isPrestitialAllowed flag alternates across
 * checks, so one chance is skipped and the next one is allowed. Shows can be delayed, and a
 * timestamp token lets a move to background cancel a pending show. Login, Wi-Fi, first-launch and
 * ad-unit checks must all pass before a load starts.
 */
package com.ralnotor.troposphere.googleads.util

import android.os.Bundle

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.ralnotor.troposphere.googleads.GoogleAdsController
import com.ralnotor.troposphere.googleads.Mod
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod

import org.jsonmap.JSONObject

class PrestitialAdHelper(val controller: GoogleAdsController) {

    private val mod: Mod = controller.mod
    /**
     * Set only at construction and cleared by each show attempt, so onJump shows at most once per
     * instance.
     */
    var prestitialJump: Boolean = true
    /**
     * Holds the start time of the latest delayed show. Zero means none is pending.
     */
    private var token: Long = 0

    init {
        // Binding registers the @NotificationMethod handlers below for app background and
        // foreground events.
        NotificationCenter.bind(this)
        checkPrestitialJumpState()
    }

    private fun checkPrestitialJumpState() {
        if (mod.prestitial == null || mod.prestitial!!.isEmpty()) {
            prestitialJump = false
            return
        }

        // When the flag is false, this instance skips the show but sets the flag, so the next
        // check will allow one.
        prestitialJump = if (controller.activity.isPrestitialAllowed) {
            true
        } else {
            controller.activity.isPrestitialAllowed = true
            false
        }
    }

    fun onJump() {
        if (prestitialJump) {
            showPrestitialAdDelayed()
        }
    }

    private fun showPrestitialAdDelayed() {
        if (mod.prestitialAdDelay > 0) {
            // If the show is scheduled at time 1000 and the app then goes to background, the token
            // becomes 0. The runnable then sees 1000 != 0 and does nothing. A newer schedule also
            // replaces the token, so only the latest one runs.
            token = System.currentTimeMillis()
            val t = token
            controller.postDelayed(Runnable {
                // Skipped when cancelled or rescheduled in the meantime
                if (t == token) {
                    showPrestitialAd()
                }
            }, mod.prestitialAdDelay.toLong())
        } else {
            showPrestitialAd()
        }
    }

    private fun showPrestitialAd() {
        // The flag is cleared before the checks, so even a blocked attempt uses up the jump.
        prestitialJump = false
        if (Environment.env.optBoolean("login_required", false)) {
            if (!Environment.env.optBoolean("is_logged_in", false)) {
                return
            }
        }

        val requireWifi =
            mod.prestitial?.searchBoolean("require_wifi")

        if (requireWifi == true) {
            if (!Utils.isWiFiConnected()) {
                return
            }
        }

        // Without an ad_unit in the config, no request is made.
        val adUnit = mod.prestitial?.optString("ad_unit", null) ?: return

        val firstRun = Environment.env.optLong("first_run", 0)
        val delay = mod.prestitialFirstLaunchAdDelay
        // With first_run at 1000 and a delay of 5000, any attempt before 6000 is dropped.
        if (System.currentTimeMillis() < firstRun + delay) return
        val tags = getTags(mod.prestitial)
        val request = createPrestitialRequest(tags)
        controller.post {
            AdManagerInterstitialAd.load(controller.activity,
                adUnit,
                request,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        super.onAdLoaded(interstitialAd)
                        interstitialAd.show(controller.activity)
                        // Clearing the flag after a show means the next return from background
                        // only re-arms it instead of showing again.
                        controller.activity.isPrestitialAllowed = false
                    }
                })

        }
    }

    private fun createPrestitialRequest(tags: JSONObject?): AdRequest {
        val builder = AdRequest.Builder()
        // A null or empty tag object adds no extras. Values are sent as strings, and nulls are
        // kept as null strings.
        if (tags != null && !tags.isEmpty()) {
            val extras = Bundle()
            for (key in tags.keySet()) {
                val value = tags[key]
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
    @NotificationMethod("app.launch_from_background")
    fun showPrestitialAfterReturn() {
        // Each return from background alternates between showing and re-arming the flag.
        if (controller.activity.isPrestitialAllowed) {
            showPrestitialAdDelayed()
        } else {
            controller.activity.isPrestitialAllowed = true
        }
    }
    @NotificationMethod("app.exit_to_background")
    fun cancelPrestitialTask() {
        // Zeroing the token makes any pending delayed show skip itself when it fires.
        token = 0
    }
}
