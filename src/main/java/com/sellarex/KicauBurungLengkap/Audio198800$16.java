package com.sellarex.KicauBurungLengkap;

/**
 * Forwards fetch results for one track to the owning Audio198800.
 */
final class Audio198800$16 implements StreamInfoTask.FetchListener {
    final Audio198800 this$0;
    final AudioItem val$track;

    Audio198800$16(Audio198800 audio, AudioItem item) {
        this$0 = audio;
        val$track = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the returned url. Other codes leave lastBadHtml
        // unchanged.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata loadresult) {
        this$0.showTrackInfo(val$track, loadresult);
    }
}
