/*
 * A WebView with JavaScript and DOM storage on. Its LinkClient sends each tapped link to the
 * NavigationManager of the enclosing TroposphereActivity instead of loading it in place, and hides
 * the linked indicator when a page finishes. The blank flag records whether the last load had
 * content; loadDataWithBaseUrl and loadUrl set it. When scrolling is off, move events are
 * swallowed in onTouchEvent so the page does not scroll.
 */
package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.NavigationManager;

/**
 * A web view for the app's HTML: a tapped link goes to the navigation; it may show the loading
 * indicator of an IndicatorContainer while a page loads.
 */
public class HtmlView extends WebView {
    private IndicatorContainer indicator;
    private boolean scrollEnabled = true;
    private boolean blank = true;

    public HtmlView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public HtmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new LinkClient());
    }

    /** Takes tapped links to the navigation and hides the indicator when a page is loaded. */
    public class LinkClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Without an activity's navigation the web view loads the link itself (false).
            // Otherwise the navigation handles it and the web view does not load it (true).
            NavigationManager manager = getNavigationManager();
            if (manager == null) {
                return false;
            }
            manager.handleUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideIndicator();
        }
    }

    /** The navigation of the activity this view is in. */
    public NavigationManager getNavigationManager() {
        Context context = getContext();
        // A view's context may be a wrapper around the activity, so wrappers are unwrapped until
        // the TroposphereActivity is found. The loop stops at any context that is not a wrapper,
        // which gives null.
        while (context instanceof ContextWrapper && !(context instanceof TroposphereActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof TroposphereActivity ? ((TroposphereActivity) context).getNavigationManager() : null;
    }

    /** Replaces the link handling with another client. */
    public void forceWebViewClient(WebViewClient client) {
        // The new client takes the place of LinkClient, so links no longer go to the navigation
        // and a finished page no longer hides the indicator.
        setWebViewClient(client);
    }

    public void loadDataWithBaseUrl(String baseUrl, String html) {
        // Null or empty HTML counts as blank, and null is loaded as empty text.
        blank = html == null || html.isEmpty();
        loadDataWithBaseURL(baseUrl, html == null ? "" : html, "text/html", "UTF-8", null);
    }

    @Override
    public void loadUrl(String url) {
        blank = url == null || "about:blank".equals(url);
        super.loadUrl(url);
    }

    /** Nothing is shown in it. */
    public boolean isBlank() {
        return blank;
    }

    public void setLayerType(int layerType) {
        setLayerType(layerType, null);
    }

    public void disableZoom() {
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);
    }

    public void setIndicator(IndicatorContainer indicator) {
        this.indicator = indicator;
    }

    public void showIndicator() {
        if (indicator != null) {
            indicator.showIndicator();
        }
    }

    public void hideIndicator() {
        if (indicator != null) {
            indicator.hideIndicator();
        }
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
        setVerticalScrollBarEnabled(enabled);
        setHorizontalScrollBarEnabled(enabled);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only move events are consumed when scrolling is off, so taps still reach the page.
        if (!scrollEnabled && event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
