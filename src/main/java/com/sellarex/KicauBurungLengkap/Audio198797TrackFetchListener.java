/*
 * Fetch callback for a StreamInfoTask that pairs each loaded TrackMetadata with the item the fetch
 * began for and passes both to showTrackInfo on audio. On failure it stores the URL in lastBadUrl
 * for only two error types.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198797TrackFetchListener implements StreamInfoTask.FetchListener {
    final Audio198797 audio;
    /**
     * Final and set once, so the result is always shown for the item that started this fetch.
     */
    final AudioItem item;

    Audio198797TrackFetchListener(Audio198797 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata loadResult) {
        // The result is handed to audio together with the item it was fetched for.
        this.audio.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(final String url, final int failCondition) {
        // Only fail conditions -3 and -1 keep the URL in lastBadUrl. Other errors are dropped.
        if (failCondition == StreamInfoTask.NOT_A_STATUS_PAGE || failCondition == StreamInfoTask.NO_PAGE) {
            // Later matching failures overwrite this, so only the newest URL is kept.
            audio.lastBadUrl = url;
        }
    }
}
