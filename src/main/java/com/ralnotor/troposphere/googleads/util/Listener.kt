/*
 * Forwards Google AdListener callbacks to an AdLoadListener, passing the loaded view on success
 * and reporting failure without the error details.
 */
package com.ralnotor.troposphere.googleads.util

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.ralnotor.troposphere.ads.AdLoadListener

class Listener(
    private val adLoadListener: AdLoadListener,
    private val mAdView: AdManagerAdView
) : AdListener() {

    override fun onAdFailedToLoad(error: LoadAdError) {
        super.onAdFailedToLoad(error)

        adLoadListener.onAdLoadFail()
    }

    override fun onAdLoaded() {
        super.onAdLoaded()

        adLoadListener.onAdLoadSuccess(mAdView)
    }

}
