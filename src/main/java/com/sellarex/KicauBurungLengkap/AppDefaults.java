/*
 * Static helpers for the default station: the index is always 0, and the name is always the app
 * name, whatever index is passed.
 */
package com.sellarex.KicauBurungLengkap;

import android.content.Context;

/**
 * The app's default station, named in the share text when a track has none.
 */
public final class AppDefaults {

    private AppDefaults() {
    }

    /**
     * The default station index: the app itself is the only station.
     */
    public static int getStationId(Context context) {
        return 0;
    }

    public static String getStationName(Context context, int stationId) {
        return context.getString(R.string.app_name);
    }
}
