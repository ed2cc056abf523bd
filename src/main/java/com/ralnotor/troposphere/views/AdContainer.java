package com.ralnotor.troposphere.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;

import org.jsonmap.JSONObject;

/**
 * Hosts the ad view its AdHandler makes for the ad data: requests it when attached, shows it once
 * it has loaded (hidden while none has), and asks for a new one at the refresh interval.
 */
public class AdContainer extends FrameLayout implements AdLoadListener {
    private final AdHandler<Object> handler;
    private final JSONObject data;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::refreshAd;
    private Object wrapper;
    private View shown;
    private long refreshMillis;

    @SuppressWarnings("unchecked")
    public AdContainer(Context context, AdHandler<?> handler, JSONObject data) {
        super(context);
        this.handler = (AdHandler<Object>) handler;
        this.data = data;
        setVisibility(View.GONE);
        requestAd();
    }

    /** Asks the handler for a new ad view. */
    public void requestAd() {
        wrapper = handler.getAdView(data, this, getLayoutWidth());
        scheduleRefresh();
    }

    private void refreshAd() {
        if (wrapper == null) {
            requestAd();
        } else {
            handler.refreshAd(wrapper, data, this);
            scheduleRefresh();
        }
    }

    private int getLayoutWidth() {
        int width = getWidth();
        return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
    }

    /** Asks for a new ad every so many seconds (0: never). */
    public void setRefreshInterval(int seconds) {
        refreshMillis = seconds * 1000L;
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        timer.removeCallbacks(refresh);
        if (refreshMillis > 0) {
            timer.postDelayed(refresh, refreshMillis);
        }
    }

    /** The ad view that loaded replaces the one shown. */
    @Override
    public void onAdLoadSuccess(View adView) {
        if (shown != null && shown != adView) {
            removeView(shown);
            handler.destroyAdView(shown);
        }
        if (adView.getParent() != this) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            ViewGroup.LayoutParams params = adView.getLayoutParams();
            addView(adView, new LayoutParams(params == null ? LayoutParams.WRAP_CONTENT : params.width,
                    params == null ? LayoutParams.WRAP_CONTENT : params.height, Gravity.CENTER_HORIZONTAL));
        }
        adView.setVisibility(View.VISIBLE);
        shown = adView;
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdLoadFail() {
        if (shown == null) {
            setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timer.removeCallbacks(refresh);
    }

    public View getAdView() {
        return shown;
    }
}
