/*
 * Reads the chosen player type from the default shared preferences under the key "PlayerType", and
 * returns STREAM until something stores that key.
 */
package com.sellarex.KicauBurungLengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's stored playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
