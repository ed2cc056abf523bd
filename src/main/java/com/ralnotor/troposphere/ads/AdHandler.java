package com.ralnotor.troposphere.ads;

import android.view.View;

import org.jsonmap.JSONObject;

/** Makes the ad views of an ad service; W is its ad view wrapper. */
public interface AdHandler<W> {
    /** A new ad view for the ad data, reporting to owner when it has loaded; null when none can be made. */
    W getAdView(JSONObject data, AdLoadListener owner, int layoutWidthPx);

    AdViewSize getBigAdSize();

    void destroyAdView(View view);

    /** Loads a new ad for an ad view made before. */
    default void refreshAd(W wrapper, JSONObject data, AdLoadListener owner) {
    }

    /** Loads an ad view with its parameters. */
    default void startLoad(W wrapper) {
    }
}
