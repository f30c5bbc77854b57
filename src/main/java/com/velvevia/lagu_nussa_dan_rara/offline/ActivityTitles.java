package com.velvevia.lagu_nussa_dan_rara.offline;

import android.content.Context;

/**
 * The titles of the app's activities.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    public static String get(final Context context, final int index) {
        throw new UnsupportedOperationException();
    }
}
