/*
 * Binds one AudioItem to its Audio198800 for a stream info fetch: loaded metadata is shown for
 * that captured item, and selected errors only record the url in lastBadUrl.
 */
package com.sellarex.KicauBurungLengkap;

/**
 * Forwards fetch results for one track to the owning Audio198800.
 */
final class Audio198800TrackFetchListener implements StreamInfoTask.FetchListener {
    final Audio198800 owner;
    final AudioItem item;

    Audio198800TrackFetchListener(Audio198800 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the returned url. Other codes leave lastBadUrl
        // unchanged.
        if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.NO_PAGE) {
            owner.lastBadUrl = url;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata loadresult) {
        // The item captured at construction, not whatever is selected later, is paired with the
        // metadata.
        owner.showTrackInfo(item, loadresult);
    }
}
