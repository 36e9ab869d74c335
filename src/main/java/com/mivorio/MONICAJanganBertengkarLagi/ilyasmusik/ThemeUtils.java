/*
 * Resolves attributes of a context's theme into resource ids and colour ints. getTextColor and
 * getSecondaryColor build on getThemeColor. Callers pass a context wrapped by getStyledContext
 * when they need another theme's values. A return of 0 means the theme lacks the attribute, and it
 * cannot be told apart from transparent black.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and themes that the current theme names through its attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    // The resource an attribute of the theme points at, or 0.
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference is not followed, so data holds the referenced
        // resource id, not its final value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getStyledContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    // The colour of an attribute of the context's theme, or 0 when it has none.
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // The colour types are the inline ARGB ints. Any other type that has a resource id is read
        // as a colour state list.
        boolean plainColor = value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        if (!plainColor && value.resourceId != 0) {
            // A colour state list, such as the themes' text colours
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        // Without a resource id, data is returned as it is, even for a type that is not a colour.
        return value.data;
    }

    public static int getTextColor(Context styledContext) {
        return getThemeColor(styledContext, android.R.attr.textColorPrimary);
    }

    // The theme's secondary text colour; without one, the colour at half its opacity.
    public static int getSecondaryColor(Context styledContext, int color) {
        int secondary = getThemeColor(styledContext, android.R.attr.textColorSecondary);
        // A missing secondary colour, or one equal to the primary, falls back to half alpha:
        // opaque white 0xFFFFFFFF becomes 0x7FFFFFFF, since 255 / 2 is 127.
        if (secondary == 0 || secondary == color) {
            return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
        }
        return secondary;
    }
}
