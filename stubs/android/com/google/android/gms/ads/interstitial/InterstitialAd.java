// Stand-in for the Google Mobile Ads SDK, written for this project (plain ad-service stand-in, no network).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/** A full-screen ad. show() displays nothing; it only records that the ad was shown. */
public abstract class InterstitialAd {
    private static int showCount;
    private static InterstitialAd lastShown;

    private final String adUnitId;
    private final AdRequest request;

    protected InterstitialAd(String adUnitId, AdRequest request) {
        this.adUnitId = adUnitId;
        this.request = request;
    }

    /**
     * Answers on the main thread: onAdLoaded with a new ad, or onAdFailedToLoad when the unit id or
     * the request is missing.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        final boolean valid = adUnitId != null && !adUnitId.isEmpty() && request != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (valid) {
                callback.onAdLoaded(new InterstitialAd(adUnitId, request) { });
            } else {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Missing ad unit id or request", LoadAdError.DOMAIN));
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }

    /** The request this ad was loaded with (stand-in helper). */
    public AdRequest getRequest() { return request; }

    /** Shows nothing; counts the call and remembers this ad as the last one shown. */
    public void show(Activity activity) {
        synchronized (InterstitialAd.class) {
            showCount++;
            lastShown = this;
        }
    }

    /** How many times show() was called on any ad in this process (stand-in helper). */
    public static synchronized int getShowCount() { return showCount; }

    /** The ad show() was last called on, or null (stand-in helper). */
    public static synchronized InterstitialAd getLastShown() { return lastShown; }
}
