/*
 * Reads the chosen player type from the default shared preferences and falls back to STREAM.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default shared preferences. */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(final Context context) {
        // Enum valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
