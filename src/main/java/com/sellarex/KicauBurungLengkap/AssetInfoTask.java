/*
 * Reads the tags of a bundled audio file off the UI thread. doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range, builds a TrackInfo from it, then releases
 * the retriever and closes the descriptor. onPostExecute hands the result, or null on failure, to
 * the listener on the UI thread.
 */
package com.sellarex.KicauBurungLengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file, opened by the screen with {@code getAssets().openFd}.
 * The descriptor is closed once read, as nothing else holds it.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Callers pass exactly one descriptor. Any extra descriptors are ignored and never closed
        // here.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the package file: offset and length say where it lies.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreadable or unknown format: the screen shows the item without tags.
            return null;
        } finally {
            // Nothing is lost if either fails: the tags are read already.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
