package com.torvalin.dangdutkoplocampursari;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme. The toolbar theme's primary and secondary text colours tint the
 * music controls.
 */
final class ThemeUtils {
    /**
     * The order matters: getPrimaryColor reads index 0 and getSecondaryColor reads index 1.
     */
    private static final int[] TOOLBAR_ATTRS =
            {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * Returns the resource id that the theme attribute points at, or 0 when it is not set.
     */
    static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The resolve result is not checked, so an unresolved attribute gives the fresh TypedValue's
     * data, which is 0.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The caller reads it once through getPrimaryColor or getSecondaryColor, which recycle it.
     */
    static TypedArray getThemeAttributes(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId, TOOLBAR_ATTRS);
    }

    /**
     * Recycles the array, so it cannot be read again afterwards. Gives 0 when the colour is not
     * set.
     */
    static int getPrimaryColor(TypedArray attributes) {
        int color = attributes.getColor(0, 0);
        attributes.recycle();
        return color;
    }

    static int getSecondaryColor(TypedArray attributes, int defaultColor) {
        int color = attributes.getColor(1, defaultColor);
        attributes.recycle();
        return color;
    }
}
