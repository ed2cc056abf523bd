package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** A container that can show a loading indicator over its children. */
public class IndicatorContainer extends FrameLayout {
    private ProgressBar indicator;

    public IndicatorContainer(Context context) {
        super(context);
    }

    public IndicatorContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showIndicator() {
        if (indicator == null) {
            indicator = new ProgressBar(getContext());
            addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        indicator.bringToFront();
        indicator.setVisibility(View.VISIBLE);
    }

    public void hideIndicator() {
        if (indicator != null) {
            indicator.setVisibility(View.GONE);
        }
    }
}
