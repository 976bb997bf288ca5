/*
 * Reads a remote file's artist, album and year in the background. It hands the result to the
 * listener on the main thread, or null when reading fails.
 */
package com.sellarex.KicauBurungLengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (non-live) audio file from its url. The platform's retriever fetches
 * only as much of the file as the tags need.
 */
public class StreamMetadataTask extends TrackInfoLoader<String, TrackInfo> {

    private final TrackInfoListener listener;

    public StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // A fresh retriever is made for each run and released in the finally on every path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes a network url rather than a file path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // The tags are copied out here, before the finally releases the retriever.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not an audio file: the screen shows the item without tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is lost: the tags are read already.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
