package com.mivorio.dev516441.app912874;

import android.content.Context;
import android.util.TypedValue;

/**
 * The app's name and accent colour, for share texts.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme's accent colour. */
    public static int getAccentColor(final Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }

    /** The app's name as the launcher shows it; the accent colour doesn't change it. */
    public static String getAppName(final Context context, final int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
