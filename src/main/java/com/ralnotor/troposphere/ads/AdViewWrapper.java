package com.ralnotor.troposphere.ads;

/** An ad view with the layout width it was made for and the parameters to load it with. */
public class AdViewWrapper<T> {
    private final T adView;
    private int layoutWidthPx;
    private Object[] params;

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

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object... params) {
        this.params = params;
    }
}
