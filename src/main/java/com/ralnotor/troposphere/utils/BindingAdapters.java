package com.ralnotor.troposphere.utils;

import android.text.Html;
import android.widget.TextView;

import java.util.Locale;

/** Data-binding adapters of the framework's layouts. */
public class BindingAdapters {
    private BindingAdapters() {
    }

    /** A text view's text from a config path (else the fallback), upper-cased or as HTML when asked. */
    public static void setConfigText(TextView view, String configPath, boolean upperCase, boolean html, String fallback) {
        String text = Config.getString(configPath);
        if (text == null) {
            text = fallback == null ? "" : fallback;
        }
        if (upperCase) {
            text = text.toUpperCase(Locale.getDefault());
        }
        view.setText(html ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : text);
    }
}
