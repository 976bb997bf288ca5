/*
 * Fetch callback for a StreamInfoTask that hands the loaded TrackMetadata and its item to
 * onTrackInfoReady on audio, and on failure records the URL in lastBadUrl for two error types
 * only.
 */
package com.sellarex.KicauBurungLengkap;

/**
 * Ties a fetch result to the item it was started for.
 */
final class Audio198798TrackFetchListener implements StreamInfoTask.FetchListener {
    final AudioItem item;
    final Audio198798 audio;

    Audio198798TrackFetchListener(Audio198798 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onLoaded(TrackMetadata md) {
        // The item was fixed at construction, so the result is always paired with the item this
        // fetch was started for.
        audio.onTrackInfoReady(item, md);
    }

    @Override
    public void onError(String url, int errCode) {
        // Only error codes -3 and -1 keep the error text.
        if (errCode == StreamInfoTask.NOT_A_STATUS_PAGE || errCode == StreamInfoTask.NO_PAGE) {
            // The value kept is the URL argument, and each matching failure overwrites the one
            // before.
            audio.lastBadUrl = url;
        }
    }
}
