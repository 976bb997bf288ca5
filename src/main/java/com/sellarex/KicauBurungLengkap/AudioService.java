package com.sellarex.KicauBurungLengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {

    /**
     * The player's states; the STATE extra carries their names.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Called by the playlist managers, on their worker thread, after a fresh load.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by the playlist managers, on their worker thread, with the list before expansion.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
