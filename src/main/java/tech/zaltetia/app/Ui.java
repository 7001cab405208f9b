/*
 * Small view helpers shared by the screens: dp turns density-independent pixels into pixels for
 * this display, and round makes the rounded fills, with an optional outline, that the buttons,
 * fields, chips and bubbles use as backgrounds.
 */
package tech.zaltetia.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** Sizes and backgrounds for views built in code. */
public class Ui {

    public static int dp(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static Drawable round(int color, int radius) { return round(color, radius, 0, 0); }

    /** A strokeWidth of 0 draws no outline. */
    public static Drawable round(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        if (strokeWidth > 0) d.setStroke(strokeWidth, strokeColor);
        return d;
    }
}
