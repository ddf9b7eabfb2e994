/*
 * Static helpers that read theme data: an attribute's resource id from the context's current
 * theme, the colorPrimary of a given theme, and a readable text colour for that background.
 */
package com.mivorio.dev453956.app1042916;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from the app's themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points to, e.g. R.attr.toolbar_theme; 0 if it is not set. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another resource yields
        // that resource's id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary colour of a theme, the background of a toolbar in that theme. */
    public static int getBackgroundColor(Context context, int themeRes) {
        TypedArray attributes = context.obtainStyledAttributes(themeRes, new int[] { R.attr.colorPrimary });
        int color = attributes.getColor(0, Color.DKGRAY);
        // The TypedArray is recycled only after the colour is read; DKGRAY comes back when the
        // theme sets no colorPrimary.
        attributes.recycle();
        return color;
    }

    /** A text colour that reads well on the given background: dark on light, light on dark. */
    public static int getTextColor(int backgroundColor) {
        // Weighted brightness on a 0 to 1 scale: white (255,255,255) gives 1.0 and so dark text,
        // while pure red (255,0,0) gives 0.299 and so light text.
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? 0xDE000000 : 0xDFFFFFFF;
    }
}
