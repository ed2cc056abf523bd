/*
 * Shows a short text as a badge. setBadge sets the text and hides the view when the text is null
 * or empty. setBadgeConfig paints a rounded box and sets the text colour from a style object, red
 * and white by default.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;


import org.jsonmap.JSONObject;

/** A badge: its text in a rounded box, hidden without a text. */
public class BadgeText extends TextView {

    public BadgeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // The badge starts hidden until a text is given.
        setBadge(null);
    }

    /** Colours from the badge style (background_color, font.color); null keeps the defaults. */
    public void setBadgeConfig(JSONObject style) {
        String background = style == null ? null : style.optString("background_color", null);
        // Colour strings are read by Color.parseColor, which throws IllegalArgumentException for
        // text it cannot read.
        String color = style == null ? null : style.searchString("font.color");
        GradientDrawable shape = new GradientDrawable();
        // A 10dp corner radius, scaled by the screen density to pixels.
        shape.setCornerRadius(getResources().getDisplayMetrics().density * 10);
        shape.setColor(background == null ? Color.RED : Color.parseColor(background));
        setBackground(shape);
        setTextColor(color == null ? Color.WHITE : Color.parseColor(color));
    }

    public void setBadge(String text) {
        setText(text);
        setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
