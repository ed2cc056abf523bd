/*
 * When a page asks for full-screen video, the page's view is added over the whole window's decor
 * view, and it is kept with its callback. When the page ends it, the view is removed and the web
 * view is told through that callback. Only one such view is shown at a time.
 */
package com.ralnotor.troposphere.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.TroposphereActivity;

/** A web view's chrome client that shows a page's full-screen video over the activity. */
public class VideoClient extends WebChromeClient {
    private final TroposphereActivity activity;
    private View customView;
    private CustomViewCallback callback;

    public VideoClient(TroposphereActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A view is already shown, so the new one is refused by telling its caller at once that it
        // is hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        this.callback = callback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
        customView = null;
        callback.onCustomViewHidden();
    }
}
