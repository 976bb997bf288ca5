/*
 * Holds three tags copied from a MediaMetadataRetriever at construction.
 */
package com.sellarex.KicauBurungLengkap;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: artist, album and year, each null when the file does not have it.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the file that {@code retriever} has been given. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever must still hold its source here; each field keeps whatever extractMetadata
        // returns, which is null for a missing tag.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
