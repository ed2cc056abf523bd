package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The root of a view shown as a modal page. */
public class ModalLayout extends FrameLayout {
    public ModalLayout(Context context) {
        super(context);
    }

    public ModalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
