package com.garbevik.thecranberries;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the attribute gives in the context's theme, 0 when it is unset.
     */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The resource id that the attribute references in the context's theme, 0 when it is unset.
     */
    public static int getThemeAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * A new theme holding only the given style.
     */
    public static Resources.Theme getTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The theme's android:textColorPrimary, 0 when it is unset.
     */
    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's android:textColorSecondary, or the fallback when it is unset.
     */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
