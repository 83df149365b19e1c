/*
 * Looks up colors against Android themes. getThemeRef finds the style an attribute points to, and
 * resolveTheme layers that style over a copy of the context theme. The color getters then read a
 * single attribute through readColor, with a fallback.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors from the app theme and from the theme overlay an attribute points at.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style resource the context's theme gives attr, or 0 when it gives none. */
    static int getThemeRef(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute with resolveRefs true follows references, and a false result gives 0,
        // which is never a valid resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A copy of the context's theme with the style applied over it. */
    static Resources.Theme resolveTheme(final Context context, final int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying into a fresh theme leaves the context's own theme unchanged when the style is
        // applied.
        theme.setTo(context.getTheme());
        // force true lets the style's values replace ones the copied theme already sets.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's colorPrimary, black when it has none. */
    static int getPrimaryColor(final Resources.Theme theme) {
        return readColor(theme, R.attr.colorPrimary, Color.BLACK);
    }

    /** The theme's colorAccent, fallback when it has none. */
    static int getAccentColor(final Resources.Theme theme, final int fallback) {
        return readColor(theme, R.attr.colorAccent, fallback);
    }

    /** The color attr has in the context's theme, black when it has none. */
    static int getThemeColor(final Context context, final int attr) {
        return readColor(context.getTheme(), attr, Color.BLACK);
    }

    private static int readColor(final Resources.Theme theme, final int attr, final int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the TypedArray even if getColor throws.
            a.recycle();
        }
    }
}
