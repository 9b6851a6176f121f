/*
 * Stateless helpers that resolve theme attributes with references followed. Colour attributes may
 * be either literal colour ints or colour resources. A themed context from getThemedContext is
 * what getToolbarColor and getToolbarTint expect. An attribute that does not resolve yields 0
 * rather than an exception.
 */
package com.belbedex.Misharyrashidalafasy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour an attribute resolves to; 0 when it does not resolve. */
    static int resolveColor(Context context, int attr) {
        TypedValue tv = new TypedValue();
        if (! context.getTheme().resolveAttribute(attr, tv, true)) return 0;
        // A literal colour in the theme is already an ARGB int in data.
        if ((tv.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (tv.type <= TypedValue.TYPE_LAST_COLOR_INT)) return tv.data;
        // Otherwise the attribute points to a resource, which is resolved as a colour against this
        // context's theme.
        if (tv.resourceId != 0) return ContextCompat.getColor(context, tv.resourceId);
        return 0;
    }

    /** The resource (for example a style) an attribute points to; 0 when it does not resolve. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue tv = new TypedValue();
        if (! context.getTheme().resolveAttribute(attr, tv, true)) return 0;
        // When the attribute holds an inline value rather than a resource, resourceId is 0, so
        // callers get 0 for that case too.
        return tv.resourceId;
    }

    /** The context with the theme overlay applied on top of the context's theme. */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The toolbar theme's foreground (primary text) colour. */
    static int getToolbarColor(Context themedContext) {
        // Reads textColorPrimary from the themed context. If the attribute is missing, the default
        // 0 is returned, which is transparent black.
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, 0);
        } finally {
            // Returned to the pool even if getColor throws, because TypedArrays are shared objects
            // that must be recycled.
            a.recycle();
        }
    }

    /** baseColor dimmed by the theme's disabledAlpha (0.5 when it does not resolve). */
    static int getToolbarTint(Context themedContext, int baseColor) {
        float disabledAlpha = 0.5f;
        TypedValue tv = new TypedValue();
        if (themedContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, tv, true)
                && (tv.type == TypedValue.TYPE_FLOAT)) {
            disabledAlpha = tv.getFloat();
        }
        // For opaque white 0xFFFFFFFF with alpha 0.5, 255 × 0.5 = 127.5 rounds to 128, giving
        // 0x80FFFFFF.
        int alpha = Math.round(Color.alpha(baseColor) * disabledAlpha);
        // The RGB of baseColor is kept and only its alpha byte is replaced.
        return (baseColor & 0x00FFFFFF) | (alpha << 24);
    }
}
