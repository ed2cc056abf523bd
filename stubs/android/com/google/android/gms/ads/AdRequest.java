// Stand-in for the Google Mobile Ads SDK, written for this project (plain ad-service stand-in, no network).
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An ad request; it keeps the network extras bundles it was built with. */
public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Map<Class<?>, Bundle> networkExtras;

    protected AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = Collections.unmodifiableMap(new LinkedHashMap<>(networkExtras));
    }

    /** The extras bundle added for that adapter class, or null. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) { return networkExtras.get(adapterClass); }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new LinkedHashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() { return new AdRequest(networkExtras); }
    }
}
