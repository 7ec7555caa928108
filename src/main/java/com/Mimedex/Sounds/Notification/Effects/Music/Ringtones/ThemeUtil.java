package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtil {
    private ThemeUtil() {
    }

    /**
     * The resource that attr names in the context's theme, 0 when the theme has none.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme loadTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's colorPrimary, white when it has none.
     */
    public static int getPrimaryColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        try {
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }

    /**
     * The "off" look of color in the theme: color at the theme's disabled alpha.
     */
    public static int getContrastColor(Resources.Theme theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            int alpha = Math.round(Color.alpha(color) * values.getFloat(0, 0.5f));
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        } finally {
            values.recycle();
        }
    }

    /**
     * The colour that attr gives in the context's theme, directly or through a colour resource.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
