package com.ralnotor.troposphere.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ralnotor.troposphere.utils.logging.TropoLogger;

/** Opens URLs the app doesn't show itself. */
public class UrlFilter {
    private final Activity activity;

    UrlFilter(Activity activity) {
        this.activity = activity;
    }

    /** Opens the URL with another app, e.g. the browser. */
    public void openExternalUrl(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            TropoLogger.w("UrlFilter", "No app opens %s", url);
        }
    }
}
