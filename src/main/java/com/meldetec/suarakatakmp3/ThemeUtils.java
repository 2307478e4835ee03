package com.meldetec.suarakatakmp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme lookups for the player bar's colours: the toolbar theme's text colour is the active
 * colour of the controls, dimmed for the shuffle and repeat indicators when they are off.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds, 0 when it holds none. */
    static int resolveColor(Context context, int attr) {
        // Recycling in finally returns the array even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource id (such as a theme overlay) an attribute of the context's theme names, 0 for none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false))
            return 0;
        // With resolveRefs false, a reference attribute holds the named id in data; otherwise
        // resourceId holds it.
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /** The text colour a theme (overlay) gives, 0 when it gives none. */
    static int getThemeColor(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Styles go on a copy, so the context's own theme is untouched. force=true lets the
        // overlay replace values already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The controls' active colour: the theme colour, opaque. */
    static int toIconColor(int themeColor) {
        // Forces full alpha, so 0x00336699 becomes 0xFF336699.
        return themeColor | 0xFF000000;
    }

    /** The indicators' colour when off: the active colour at 40% opacity, or the active colour when the theme has none. */
    static int toDimmedColor(int themeColor, int activeColor) {
        // 0 means the theme gave no colour.
        if (themeColor == 0)
            return activeColor;
        // 0x66 is 102/255, about 40%: 0xFF336699 becomes 0x66336699.
        return (activeColor & 0x00FFFFFF) | 0x66000000;
    }
}
