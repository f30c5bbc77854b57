/*
 * Reads the stored player type from the app's default shared preferences.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type stored under "player_type", STREAM when none is stored.
     */
    public static PlayerType getPlayerType(final Context context) {
        // valueOf throws IllegalArgumentException for a stored string that names no PlayerType, so
        // only names of PlayerType constants can be read back.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
