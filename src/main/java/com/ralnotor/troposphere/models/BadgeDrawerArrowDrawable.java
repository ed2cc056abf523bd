/*
 * Draws the drawer arrow and, over its top-right corner, a red circle with white centered text.
 * setText stores the text and redraws; null or empty text leaves the plain icon.
 */
package com.ralnotor.troposphere.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

/** The drawer toggle's icon with a badge (a red dot with text) when it has a text. */
public class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;

    public BadgeDrawerArrowDrawable(Context context) {
        super(context);
        setColor(Color.BLACK);
        background.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 8 density-independent pixels, e.g. 16 px at density 2.
        textPaint.setTextSize(context.getResources().getDisplayMetrics().density * 8);
    }

    public void setText(String text) {
        this.text = text;
        // Without invalidation the new badge would show only at the next redraw.
        invalidateSelf();
    }

    public String getText() {
        return text;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (text == null || text.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        // The circle's diameter is half the icon width. At width 48 the radius is 12 and the
        // center is 12 in from the right and top edges.
        float radius = bounds.width() / 4f;
        float x = bounds.right - radius;
        float y = bounds.top + radius;
        canvas.drawCircle(x, y, radius, background);
        // A third of the text size under the center roughly centers the glyphs vertically.
        canvas.drawText(text, x, y + textPaint.getTextSize() / 3, textPaint);
    }
}
