/*
 * Builds animations for showing and hiding views: moves measured in fractions of the view's own
 * size, and alpha fades. Both kinds share one duration, so paired show and hide animations run in
 * step.
 */
package com.ralnotor.troposphere.core;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/** Animations for showing and hiding views. */
public class LayoutAnimator {
    /**
     * In milliseconds; changing it changes every animation built here.
     */
    private static final long DURATION = 250;

    private LayoutAnimator() {
    }

    /** A move by fractions of the view's own size. */
    public static Animation getTranslateAnimation(float fromX, float toX, float fromY, float toY) {
        // With RELATIVE_TO_SELF, going from 0 to 1 on Y moves the view down by its full height.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION);
        return animation;
    }

    public static Animation getFadeAnimation(float fromAlpha, float toAlpha) {
        Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(DURATION);
        return animation;
    }
}
