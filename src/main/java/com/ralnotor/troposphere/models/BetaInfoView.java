/*
 * A centered text view on a pale yellow background with 12 dp padding. It is clickable only when
 * the footer config has a url, which is passed to the navigation manager's handleUrl.
 */
package com.ralnotor.troposphere.models;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.ralnotor.troposphere.core.NavigationManager;

import org.jsonmap.JSONObject;

/** The drawer's beta footer: the configured beta text; a tap opens the footer's url. */
public class BetaInfoView extends TextView {

    public BetaInfoView(Context context, JSONObject footerInfo, NavigationManager manager, JSONObject lang) {
        super(context);
        // With no language object the footer shows empty text.
        setText(lang == null ? "" : lang.optString("beta_info"));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#FFF4C2"));
        setTextColor(Color.BLACK);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        String url = footerInfo.optString("url", null);
        // Without a url no click listener is set.
        if (url != null) {
            setOnClickListener(v -> manager.handleUrl(url));
        }
    }
}
