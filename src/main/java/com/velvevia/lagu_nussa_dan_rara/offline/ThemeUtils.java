/*
 * Reads values from a context's current theme: colours, resource ids, the grid flag and the grid
 * width. Each look-up creates a fresh TypedValue, resolves the attribute with references followed,
 * and returns 0 (or false, or the caller's default) when the theme does not define the attribute.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

import com.velvevia.lagu_nussa_dan_rara.R;

/**
 * Theme attribute look-ups.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the theme gives the attribute, 0 when it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at another attribute or a resource is
        // followed to its end.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute names a colour resource, which has to be
        // loaded through the context; otherwise data holds the literal ARGB value. A theme colour
        // that is fully transparent black also comes back as 0.
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * The resource the theme gives the attribute, 0 when it gives none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the given default when the theme has none.
     */
    public static int getSecondaryColor(Context context, int defaultColor) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        // Because 0 stands for "none", a theme colour of exactly 0 is also replaced by the
        // default.
        return (color != 0) ? color : defaultColor;
    }

    /**
     * Whether the theme asks grids to adapt their column count to the width.
     */
    public static boolean isAdaptiveGrid(Context context) {
        TypedValue value = new TypedValue();
        // The attribute has to be defined, and its data has to be non-zero, which is how a true
        // boolean resolves.
        return context.getTheme().resolveAttribute(R.attr.adaptive_grid, value, true)
                && (value.data != 0);
    }

    /**
     * The theme's grid width in pixels, 0 when it gives none.
     */
    public static int getGridWidth(Context context) {
        TypedValue value = new TypedValue();
        // getDimension converts dp or sp to pixels using the display density, and the cast drops
        // the fraction: 100dp at density 1.5 gives 150.
        return context.getTheme().resolveAttribute(R.attr.grid_width, value, true)
                ? (int) value.getDimension(context.getResources().getDisplayMetrics())
                : 0;
    }
}
