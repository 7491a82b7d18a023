package com.mivorio.dev516441.app912874;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme attribute and colour look-ups for the toolbar and the playback controls.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource that the theme attribute points to, or 0 when the theme doesn't set it. */
    public static int getThemeResId(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed by the style (a theme overlay such as the toolbar's). */
    public static Context getThemedContext(final Context context, final int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's primary text colour, white when it has none. */
    public static int getTextColor(final Context themed) {
        return color(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryTextColor(final Context themed, final int fallback) {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(final Context themed, final int attr, final int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
