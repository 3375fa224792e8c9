package com.cynelor.laguamysearch;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
final class ThemeHelper {

    private ThemeHelper() {
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The style that a theme attribute names, or 0 when the theme has none.
     */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given style laid over it.
     */
    static Resources.Theme createTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * The theme's accent colour, or the given colour at half opacity when the accent is the same,
     * so that the two always tell apart.
     */
    static int getContrastColor(Resources.Theme theme, int color) {
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(R.attr.colorAccent, value, true) && value.data != color) {
            return value.data;
        }
        return (color & 0x00ffffff) | 0x80000000;
    }
}
