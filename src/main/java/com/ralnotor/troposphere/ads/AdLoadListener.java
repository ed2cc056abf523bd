package com.ralnotor.troposphere.ads;

import android.view.View;

/** Hears whether an ad view loaded. */
public interface AdLoadListener {
    void onAdLoadSuccess(View adView);

    void onAdLoadFail();
}
