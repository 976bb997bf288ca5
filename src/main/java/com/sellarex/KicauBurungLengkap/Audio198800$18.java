package com.sellarex.KicauBurungLengkap;

final class Audio198800$18 implements Runnable {
    final Audio198800 this$0;
    final AudioItem val$track;

    Audio198800$18(Audio198800 audio, AudioItem item) {
        this$0 = audio;
        val$track = item;
    }

    /**
     * Shows the info dialog for the track with only its title and path. All tag fields are blank.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.removeDialog(2);
        this$0.trackInfoTask = null; this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = val$track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
