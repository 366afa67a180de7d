package com.garbevik.thecranberries;

import android.content.Context;

/**
 * Colours of the app's theme.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * The theme's colorAccent.
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /**
     * The name shown for the app in the colour's place, as in "Listening to …" when nothing
     * plays: the app's label. Never null.
     */
    public static String getColorName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
