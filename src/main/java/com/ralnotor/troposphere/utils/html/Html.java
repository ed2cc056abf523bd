/*
 * Wraps the platform's deprecated one-argument HTML parser, so that null input gives empty styled
 * text.
 */
package com.ralnotor.troposphere.utils.html;

import android.text.Spanned;

/** HTML as styled text. */
public class Html {
    private Html() {
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        return android.text.Html.fromHtml(html == null ? "" : html);
    }
}
