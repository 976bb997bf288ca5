/*
 * Fetch callback for a StreamInfoTask that hands the loaded TrackMetadata, together with the item
 * the fetch was started for, to showTrackInfo on audio. On failure it records the URL in
 * lastBadUrl, but only for the two error types it checks.
 */
package com.sellarex.KicauBurungLengkap;

/** Listener that handles the result of a fetch for an audio item. */
final class Audio198795TrackFetchListener implements StreamInfoTask.FetchListener
{
    Audio198795TrackFetchListener(Audio198795 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio198795 audio;

    @Override
    public final void onLoaded(TrackMetadata lr) {
        // The item captured at construction is passed along with the result.
        audio.showTrackInfo(item, lr);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only status codes -3 and -1 record the URL. All other codes are ignored.
        if (StreamInfoTask.NOT_A_STATUS_PAGE == statusCode || StreamInfoTask.NO_PAGE == statusCode)
            audio.lastBadUrl = url;
    }

    final AudioItem item;
}
