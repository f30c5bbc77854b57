package com.velvevia.lagu_nussa_dan_rara.offline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't run here: events are written to Logcat.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
