package com.ralnotor.troposphere.ads;

/** An ad view with the layout width it was made for and the parameters to load it with. */
public class AdViewWrapper<T> {
    private final T adView;
    private int layoutWidthPx;

    public AdViewWrapper(T adView) {
        this.adView = adView;
    }

    public T getAdView() {
        return adView;
    }

    public int getLayoutWidthPx() {
        return layoutWidthPx;
    }

    public void setLayoutWidthPx(int layoutWidthPx) {
        this.layoutWidthPx = layoutWidthPx;
    }

    /** The parameters to load the ad view with; the app's handlers load their views themselves, so none. */
    public Object[] getParams() {
        return null;
    }
}
