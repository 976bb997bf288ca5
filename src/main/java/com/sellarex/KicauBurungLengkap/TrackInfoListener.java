package com.sellarex.KicauBurungLengkap;

/**
 * Receives the tags that {@link AssetInfoTask} or {@link StreamMetadataTask} found, on the main
 * thread.
 */
public interface TrackInfoListener {

    /** @param trackInfo the file's tags, or null when they could not be read */
    void onTrackInfo(TrackInfo trackInfo);
}
