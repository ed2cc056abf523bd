package com.ralnotor.troposphere.ads;

/** An ad's size in dp. */
public class AdViewSize {
    public final int width;
    public final int height;

    public AdViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
