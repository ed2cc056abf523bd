// Stand-in for the Google Mobile Ads SDK, written for this project (plain ad-service stand-in, no network).
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

/**
 * A banner view that shows a grey placeholder saying "Ad" and its unit id, sized to its first ad
 * size. loadAd keeps the request and reports onAdLoaded to the listener on the main thread.
 */
public class AdManagerAdView extends FrameLayout {
    private final TextView label;
    private AdSize[] adSizes = new AdSize[0];
    private String adUnitId;
    private AdListener adListener;
    private AdManagerAdRequest lastRequest;
    private boolean destroyed;

    public AdManagerAdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.DKGRAY);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updateLabel();
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes == null ? new AdSize[0] : adSizes.clone();
        requestLayout();
    }

    /** The first ad size set, or null. */
    public AdSize getAdSize() { return adSizes.length == 0 ? null : adSizes[0]; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        updateLabel();
    }

    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    /** The request of the last loadAd call, or null (stand-in helper). */
    public AdManagerAdRequest getLastRequest() { return lastRequest; }

    /**
     * Keeps the request and, on the main thread, tells the listener current at that time that the
     * ad loaded, or that it failed when the view has no ad size or no unit id.
     */
    public void loadAd(AdManagerAdRequest request) {
        if (destroyed) return;
        lastRequest = request;
        final LoadAdError error = request == null || getAdSize() == null || adUnitId == null || adUnitId.isEmpty()
                ? new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Missing request, ad size or ad unit id", LoadAdError.DOMAIN)
                : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (destroyed || listener == null) return;
            if (error == null) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(error);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AdSize size = getAdSize();
        if (size != null) {
            float density = getResources().getDisplayMetrics().density;
            int w = resolveSize(Math.round(size.getWidth() * density), widthMeasureSpec);
            int h = resolveSize(Math.round(size.getHeight() * density), heightMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateLabel() { label.setText(adUnitId == null ? "Ad" : "Ad " + adUnitId); }
}
