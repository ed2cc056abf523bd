// Stand-in for the Google Mobile Ads SDK, written for this project (plain ad-service stand-in, no network).
package com.google.android.gms.ads;

/** Receives banner ad events; every method does nothing unless overridden. */
public class AdListener {
    public void onAdLoaded() { }
    public void onAdFailedToLoad(LoadAdError error) { }
}
