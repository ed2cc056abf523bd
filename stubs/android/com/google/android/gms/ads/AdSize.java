// Stand-in for the Google Mobile Ads SDK, written for this project (plain ad-service stand-in, no network).
package com.google.android.gms.ads;

/** An ad size in density-independent pixels. */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    @Override public boolean equals(Object o) {
        return o instanceof AdSize && ((AdSize) o).width == width && ((AdSize) o).height == height;
    }

    @Override public int hashCode() { return 31 * width + height; }
    @Override public String toString() { return width + "x" + height; }
}
