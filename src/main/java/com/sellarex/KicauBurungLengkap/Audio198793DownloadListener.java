package com.sellarex.KicauBurungLengkap;

final class Audio198793DownloadListener implements StreamInfoTask.FetchListener {
    final AudioItem item;
    final Audio198793 audio;

    Audio198793DownloadListener(Audio198793 parent, AudioItem listingItem) {
        audio = parent;
        item = listingItem;
    }

    @Override
    public final void onLoaded(TrackMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only error types -3 and -1 keep the URL in lastBadUrl; other errors are ignored here.
        if((errorType == StreamInfoTask.NOT_A_STATUS_PAGE)
            || (errorType == StreamInfoTask.NO_PAGE))
            audio.lastBadUrl = url;
    }
}
