/*
 * Reads values from Android themes and keeps no state: obtainTheme builds a theme from a style,
 * and the toolbar methods read its text colour and a faded copy of that colour.
 */
package com.midatix;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Following references gives the final colour; if the attribute isn't in the theme, data
        // keeps the new TypedValue's 0, which is transparent black.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource that a theme attribute points at, or 0 when the theme doesn't set it.
     */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed here, so data is the referenced resource's id; a value given
        // inline rather than by reference also gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, false) || value.type != TypedValue.TYPE_REFERENCE) {
            return 0;
        }
        return value.data;
    }

    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The toolbar's text colour, its theme's primary text colour.
     */
    static int getToolbarColor(Resources.Theme toolbarTheme) {
        TypedArray a = toolbarTheme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // White is used when the theme sets no primary text colour; recycle returns the array for
        // reuse.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The colour for something inactive on the toolbar: the colour faded by the theme's
     * disabledAlpha.
     */
    static int getToolbarTint(Resources.Theme toolbarTheme, int color) {
        TypedArray a = toolbarTheme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha changes: an opaque colour with disabledAlpha 0.5 gets round(255 × 0.5) = 128,
        // and a missing attribute also uses 0.5.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
