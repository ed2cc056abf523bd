// Stand-in for the Google Mobile Ads SDK, written for this project (plain ad-service stand-in, no network).
package com.google.ads.mediation.admob;

/** Key class for the AdMob network extras bundle; only its class literal is used. */
public final class AdMobAdapter {
}
