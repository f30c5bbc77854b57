/*
 * Looks up a screen's title by its index in the activity_000_titles string array, with the app's
 * name standing in for screens that are not listed there.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.content.Context;

import com.velvevia.lagu_nussa_dan_rara.R;

/**
 * The titles of the app's activities, in the order of the activity_000_classes array.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * @param index An index into activity_000_classes, or -1 for an activity not listed there.
     * @return The activity's title; for -1 the app's name.
     */
    public static String get(final Context context, final int index) {
        if (index == -1) {
            return context.getString(R.string.app_name);
        }
        // Any index other than -1 that falls outside the array throws
        // ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }
}
