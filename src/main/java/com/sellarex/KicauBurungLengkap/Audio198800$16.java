package com.sellarex.KicauBurungLengkap;

/**
 * Forwards fetch results for one track to the owning Audio198800.
 */
final class Audio198800$16 implements ResultFetcher.FetchListener {
    final Audio198800 this$0;
    final AudioItem val$track;

    Audio198800$16(Audio198800 audio, AudioItem item) {
        this$0 = audio;
        val$track = item;
    }

    @Override
    public final void onTrackError(String html, int code) {
        // Only codes -3 and -1 store the returned html. Other codes leave trackErrorHtml
        // unchanged.
        if (code == -3 || code == -1) {
            this$0.trackErrorHtml = html;
        }
    }

    @Override
    public final void onTrackResult(LoadResult loadresult) {
        Audio198800.access$3300(this$0, val$track, loadresult);
    }
}
