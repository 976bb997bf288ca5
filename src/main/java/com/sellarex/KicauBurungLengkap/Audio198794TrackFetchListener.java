/*
 * Fetch callback that ties a StreamInfoTask result to the item the fetch was started for, passing
 * both to the owner's showTrackInfo, and on failure stores the URL in the owner's lastBadUrl for
 * two error types only.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198794TrackFetchListener implements StreamInfoTask.FetchListener {
    final Audio198794 owner;
    final AudioItem item;

    Audio198794TrackFetchListener(Audio198794 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata result) {
        // The item is final and fixed at construction, so a later lookup cannot change which item
        // this result is shown for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int type) {
        // Only error types -3 and -1 keep the returned URL; all other types are ignored.
        if (type == StreamInfoTask.NOT_A_STATUS_PAGE || type == StreamInfoTask.NO_PAGE) {
            // Each matching error overwrites lastBadUrl, so only the latest such URL is kept.
            owner.lastBadUrl = url;
        }

    }
}
