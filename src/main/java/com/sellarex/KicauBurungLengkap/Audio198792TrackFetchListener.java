/*
 * Forwards a fetch result for one item to the owner's showTrackInfo, and on error records the
 * failing URL for two specific response codes only.
 */
package com.sellarex.KicauBurungLengkap;

final class Audio198792TrackFetchListener implements StreamInfoTask.FetchListener {
    final Audio198792 owner;
    final AudioItem item;

    Audio198792TrackFetchListener(Audio198792 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata result) {
        // Pairs the fetched metadata with the item this listener was made for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 keep the returned URL. All other errors are ignored.
        if(responseCode == StreamInfoTask.NOT_A_STATUS_PAGE || responseCode == StreamInfoTask.NO_PAGE) owner.lastBadUrl = url;
    }
}
